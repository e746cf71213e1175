package com.teltavel.sdk.common;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This class represents an XML element path using a '/'-separated set of element names.
 * The data received may be in full XPath format or simply within the document.
 * The format is ALWAYS the path beginning at element below the root element.
 */
public class ElementPath
{
  /**
   * Kept in normalized form: a trailing "/text()" is removed and a leading "//" becomes "/".
   */
  private String path = null;
  
  /**
   * Create an ElementPath instance.
   */
  public ElementPath()
  {
    super();
  }
  
  /**
   * Create an ElementPath instance initialized with a specific path.
   * @param path The path to initialize with.
   */
  public ElementPath(String path)
  {
    super();
    set(path);
  }
  
  /**
   * Looks up a particular field using a specified XML path.
   * @param path The path.
   * @param doc The Document containing the field.
   * @returns The field value.
   */
  public static String getField(String path, Document doc) throws Exception
  {
    return new ElementPath(path).getField(doc);
  }

  /**
   * Sets the ElementPath to a given value. Both XPath and ElementPath are accepted formats.
   * @param path The path to set the ElementPath to contain.
   */
  public void set(String path)
  {
    this.path = XPathToElementPath(path);
  }
  
  /**
   * Gets the ElementPath as a string.
   * @returns The value of the ElementPath.
   */
  public String toString()
  {
    return path;
  }
  
  /**
   * Gets the value of the ElementPath.
   * @param doc The Document to search for a value.
   * @return A String representing the value.
   */
  public String getField(Document doc) throws Exception
  {
    Node[] node = getNodes(doc);
    // Only an empty match set is an error. With several matches, the first one collected is
    // returned.
    if (node.length == 0)
      throw new Exception("The field " + path + " does not exist.");
    return Utils.getTextContent(node[0]);
  }
  
  /**
   * Recursively searches for all Nodes matching the path, starting at the children of the
   * document element of the specified Document.
   */
  public Node[] getNodes(Document doc)
  {
    String elementPath = XPathToElementPath(path);
    ArrayList list = new ArrayList();
    // For example, "/Request/Amount" splits into "", "Request" and "Amount", and the empty segment
    // is skipped. Matching starts below the document element, so the root's name is never part of
    // the path.
    String[] nodeNames = elementPath.split("/");
    NodeList nodes = doc.getDocumentElement().getChildNodes();
    addNodesToList(list, nodeNames, 0, nodes);
    return (Node[])list.toArray(new Node[list.size()]);
  }
  
  /**
   * Only the first non-empty segment from nameIndex on is matched at this level; later segments
   * are matched only below it.
   */
  private void addNodesToList(ArrayList list, String[] nodeNames, int nameIndex, NodeList nodes)
  {
    for (int i = nameIndex; i < nodeNames.length; ++i)
    {
      if (nodeNames[i].length() == 0)
        continue;
      for (int j = 0; j < nodes.getLength(); ++j)
      {
        Node node = nodes.item(j);
        if (nodeNames[i].equals(node.getNodeName()))
        {
          // Only nodes matching the last segment are collected. Nodes matching an earlier segment
          // are only descended into.
          if (i == (nodeNames.length - 1))
            list.add(node);
          else
            addNodesToList(list, nodeNames, i + 1, node.getChildNodes());
        }
      }
      break;
    }
  }
  
  private String XPathToElementPath(String path)
  {
    String result = path;
    // 7 is the length of "/text()". For example, "//Amount/text()" becomes "/Amount".
    if (result.endsWith("/text()"))
      result = result.substring(0, result.length() - 7);
    if (result.startsWith("//"))
      result = result.substring(1);
    return result;
  }
}
