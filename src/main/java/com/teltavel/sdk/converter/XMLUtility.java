package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.common.Utils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Flattens XML into maps for the converters, and builds the converters' response documents.
 * <p>
 * Keys are element names joined with dots, and an attribute key is the element key, a dot and
 * the attribute name. A Spectrum template read from a file or stream is keyed from below its
 * document element ("Version", "Request.S.Amount.Length", and the document element's own
 * attributes by their bare name); a request Document is keyed from its document element
 * ("Request.AU.Amount", "Request.Version"). Elements without child elements go to the data map
 * with their text. An element with at least one such leaf child is a format: it goes to the
 * format set (in document order) and to the list of all formats (with repeats).
 */
public class XMLUtility
{
  private StringMapIF dataMap = new StringLinkedHashMap();
  private StringMapIF attrMap = new StringLinkedHashMap();
  private Set formatSet = new LinkedHashSet();
  private List allFormatList = new ArrayList();
  private boolean duplicateFormat = false;
  private String excludeNode = null;
  private DocumentBuilder builder = null;

  /**
   * Creates the utility.
   * @throws XMLUtilityException if no XML parser can be made.
   */
  public XMLUtility() throws XMLUtilityException
  {
    try
    {
      builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
    }
    catch (Exception ex)
    {
      throw new XMLUtilityException("The XML parser could not be created.", ex);
    }
  }

  /**
   * Flattens a request document, keyed from its document element.
   * @param doc The document.
   * @param xpath A path evaluated from the document node (such as "Request[1]/AU[2]") that
   * selects the subtrees to read, or null for the whole document.
   * @throws XMLUtilityException if the path cannot be evaluated.
   */
  public void parseXML(Document doc, String xpath) throws XMLUtilityException
  {
    parse(doc, xpath, true);
  }

  /**
   * Flattens a Spectrum template read from a stream, keyed from below its document element.
   * @param in The stream.
   * @param xpath A path (such as "//Request/S") that selects the subtrees to read, or null for
   * the whole document.
   * @throws XMLUtilityException if the XML cannot be read.
   */
  public void parseXML(InputStream in, String xpath) throws XMLUtilityException
  {
    Document doc;
    try
    {
      doc = builder.parse(in);
    }
    catch (Exception ex)
    {
      throw new XMLUtilityException("The XML stream could not be parsed: " + ex.getMessage(), ex);
    }
    parse(doc, xpath, false);
  }

  /**
   * Flattens a Spectrum template read from a file, keyed from below its document element.
   * @param fileName The path of the file.
   * @param xpath A path (such as "//Request/S") that selects the subtrees to read, or null for
   * the whole document.
   * @throws XMLUtilityException if the file cannot be read.
   */
  public void parseXML(String fileName, String xpath) throws XMLUtilityException
  {
    Document doc;
    try
    {
      doc = builder.parse(new java.io.File(fileName));
    }
    catch (Exception ex)
    {
      throw new XMLUtilityException("The XML file " + fileName + " could not be parsed: " + ex.getMessage(), ex);
    }
    parse(doc, xpath, false);
  }

  /**
   * Leaves out the subtrees of the document element's children of this name when parsing.
   * @param elementName The element name, such as "Request".
   */
  public void setExcludeNode(String elementName)
  {
    excludeNode = elementName;
  }

  /**
   * Gets the map of element keys to text.
   */
  public StringMapIF getDataMap()
  {
    return dataMap;
  }

  /**
   * Gets the map of attribute keys to values.
   */
  public StringMapIF getAttrMap()
  {
    return attrMap;
  }

  /**
   * Gets the format keys, in document order.
   */
  public Set getFormatSet()
  {
    return formatSet;
  }

  /**
   * Determines whether a format key occurred more than once.
   */
  public boolean gotDuplicateFormat()
  {
    return duplicateFormat;
  }

  /**
   * Gets all format keys in document order, with repeats.
   */
  public List getAllFormatList()
  {
    return allFormatList;
  }

  /**
   * Masks the text of the elements at a dotted path in a document.
   * @param doc The document.
   * @param fieldPath The dotted path from the document element, such as "Request.AU.CardNumber".
   * @param justification 'R' masks the rightmost characters, anything else the leftmost.
   * @param mask The mask characters; at most as many characters as the text has are masked.
   * @throws XMLUtilityException if the path cannot be evaluated.
   */
  public void maskNodedata(Document doc, String fieldPath, char justification, StringBuffer mask)
  throws XMLUtilityException
  {
    NodeList nodes = Utils.getXPathNodes(doc, "/" + fieldPath.replace('.', '/'));
    if (nodes == null)
      throw new XMLUtilityException("The field " + fieldPath + " could not be searched.");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      StringBuffer text = new StringBuffer(Utils.getTextContent(nodes.item(i)));
      int len = Math.min(mask.length(), text.length());
      int start = justification == 'R' ? text.length() - len : 0;
      text.replace(start, start + len, mask.substring(0, len));
      if (Utils.getTextNode(nodes.item(i)) != null)
        Utils.setTextContent(text.toString(), nodes.item(i), doc);
    }
  }

  /**
   * Creates a new empty document.
   * @return The document.
   */
  public Document initDocument()
  {
    return builder.newDocument();
  }

  /**
   * Creates the document element.
   * @param doc The document.
   * @param rootName The name of the document element.
   * @return The document element.
   */
  public Node createXML(Document doc, String rootName) throws XMLUtilityException
  {
    try
    {
      Element root = doc.createElement(rootName);
      doc.appendChild(root);
      return root;
    }
    catch (Exception ex)
    {
      throw new XMLUtilityException("The XML document could not be created.", ex);
    }
  }

  /**
   * Adds a format element with one child element per value. Element names are the last
   * segment of the dotted names given.
   * @param parent The element the format is added to.
   * @param name The format name.
   * @param values The field names and values, in the order they are written.
   * @return The format element.
   */
  public Node addFormatDataToXML(Node parent, String name, StringMapIF values)
  {
    Document doc = parent.getOwnerDocument();
    Element format = doc.createElement(lastSegment(name));
    Iterator it = values.entrySet().iterator();
    while (it.hasNext())
    {
      Map.Entry entry = (Map.Entry)it.next();
      addText(format, lastSegment((String)entry.getKey()), (String)entry.getValue());
    }
    parent.appendChild(format);
    return format;
  }

  /**
   * Adds the conversion status elements IsConvError, LeftoverData and ErrorDescription.
   * @param root The document element.
   * @param isConvError 1 for a conversion error, 0 otherwise.
   * @param leftover The data that could not be converted, or null.
   * @param errorDesc The error description, or null.
   */
  public void closeXML(Node root, int isConvError, String leftover, String errorDesc)
  {
    addText(root, "IsConvError", Integer.toString(isConvError));
    addText(root, "LeftoverData", leftover);
    addText(root, "ErrorDescription", errorDesc);
  }

  private void addText(Node parent, String name, String value)
  {
    Document doc = parent.getOwnerDocument();
    Element elem = doc.createElement(name);
    elem.appendChild(doc.createTextNode(value == null ? "" : value));
    parent.appendChild(elem);
  }

  private void parse(Document doc, String xpath, boolean keyRoot) throws XMLUtilityException
  {
    Element root = doc.getDocumentElement();
    if (xpath == null)
    {
      visit(root, keyRoot ? root.getNodeName() : null);
      return;
    }
    NodeList nodes = Utils.getXPathNodes(doc, xpath);
    if (nodes == null)
      throw new XMLUtilityException("The path " + xpath + " could not be evaluated.");
    for (int i = 0; i < nodes.getLength(); i++)
    {
      if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE)
        visit((Element)nodes.item(i), keyOf(nodes.item(i), keyRoot));
    }
  }

  // The key of an element: its ancestors' names and its own, from the document element (or
  // from below it), joined with dots. The key of an unkeyed document element is null.
  private String keyOf(Node node, boolean keyRoot)
  {
    String key = null;
    for (Node n = node; n != null && n.getNodeType() == Node.ELEMENT_NODE; n = n.getParentNode())
    {
      if (!keyRoot && n.getParentNode().getNodeType() == Node.DOCUMENT_NODE)
        break;
      key = key == null ? n.getNodeName() : n.getNodeName() + "." + key;
    }
    return key;
  }

  private void visit(Element elem, String key)
  {
    NamedNodeMap attrs = elem.getAttributes();
    for (int i = 0; i < attrs.getLength(); i++)
    {
      Node attr = attrs.item(i);
      attrMap.put(key == null ? attr.getNodeName() : key + "." + attr.getNodeName(), attr.getNodeValue());
    }
    boolean hasChild = false;
    boolean hasLeaf = false;
    for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      hasChild = true;
      if (!hasElementChild(child))
        hasLeaf = true;
    }
    if (!hasChild)
    {
      if (key != null)
        dataMap.put(key, Utils.getTextContent(elem));
      return;
    }
    if (hasLeaf && key != null)
    {
      if (!formatSet.add(key))
        duplicateFormat = true;
      allFormatList.add(key);
    }
    boolean top = elem.getParentNode().getNodeType() == Node.DOCUMENT_NODE;
    for (Node child = elem.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() != Node.ELEMENT_NODE)
        continue;
      if (top && excludeNode != null && excludeNode.equals(child.getNodeName()))
        continue;
      visit((Element)child, key == null ? child.getNodeName() : key + "." + child.getNodeName());
    }
  }

  private static boolean hasElementChild(Node node)
  {
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.ELEMENT_NODE)
        return true;
    }
    return false;
  }

  private static String lastSegment(String name)
  {
    return name.substring(name.lastIndexOf('.') + 1);
  }
}
