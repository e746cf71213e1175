package com.teltavel.sdk.common;

import com.teltavel.sdk.framework.exceptions.DispatcherException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * This interface gives clients access to the com.teltavel.sdk.common.Utils methods
 * through an instance.
 */
public interface UtilsWrapperIF
{

  /**
   * Gets the attribute value of a particular node.
   * @param name The name of the attribute.
   * @param defValue The default value.
   * @param node The Node containing the attribute to be retrieved.
   * @return The value of the attribute.
   */
  public String getAttributeValue(String name, String defValue, Node node);

  /**
   * Sets the text content of a document element.
   * @param value The string value to set.
   * @param node The node target to set.
   * @param doc The document containing node.
   */
  public void setTextContent(String value, Node node, Document doc);
  
  /**
   * Gets the text content of a document element.
   * @param node The node to retrieve the text from.
   * @return The text content of the node.
   */
  public String getTextContent(Node node);
  
  /**
   * Converts a Document to XML.
   * @param doc The source document to convert.
   * @returns The string representation of the XML document.
   */
  public String documentToXML(Document doc);

  /**
   * Masks a field in an xml message
   * @param field the field to mask.
   * @param xmlMessage the message to mask the field.
   * @returns String xml string with field masked.
   */
  public String maskField(String field, String xmlMessage);

  /**
   * Clones a document.
   * @param doc The source document to clone.
   * @returns The cloned document.
   */
  public Document cloneDocument(Document doc);
  
  /**
   * Gets the text node belonging to the current node if one exists.
   * @param node The node whose text node is being looked up.
   * @return The text node or null if one can't be found.
   */
  public Node getTextNode(Node node);

  /**
   * Replaces tokens in the value of an attribute.
   * @param node The node whose attribute value is being set.
   * @param attribName The name of the attribute whose value is being set.
   * @param tokens The tokens to replace.
   * @param value the value of the field value.
   */
  public void replaceTokensInAttributes(Node node, String attribName, String tokens, String value);

  /**
   * Converts a string to boolean.
   * @param boolString The string to convert.
   * @returns A boolean representation of the specified string.
   */
  public boolean stringToBoolean(String boolString);

  /**
   * Call the generateField method of an instantiated object whose name may have been generated 
   * at runtime.
   * 
   * @param className The name of the class.
   * @return The value of the field.
   */
  public String callAutoGenerateFieldMethod(String className);

  /**
   * Gets an XPath value as a String.
   * @param doc The Document containing the field.
   * @param path The path to the field.
   * @returns The value (or null).
   */
  public String getXPathValue(Document doc, String path);

  /**
   * Gets the path of a key or certificate file.
   * @param keyPath The full key path or key file name. If this parameter contains the name
   * of the key file then it will be looked up first via the InputStream (internal) and then
   * via the getFilePath method (external).
   * @param keyName The simple name of the key or certificate file.
   * @param optional true if the key is optional.
   * @return The path of the file, or null if it's optional and can't be found.
   * @throws DispatcherException
   */
  public String getKeyPath(String keyPath, String keyName, boolean optional)
    throws DispatcherException;
  
  /**
   * Determines whether or not a path represents an absolute path.
   * @param path The path to check
   * @returns true if the path is an absolute path, false otherwise.
   */
  public boolean isAbsolutePath(String path);

  /**
   * Gets the value of an attribute of a specified node within a document.
   * @param nodeName The name of the node.
   * @param attributeName The name of the attribute whose value is being looked up.
   * @param xmlDoc The Document instance.
   * @return The attribute value of the node specified.
   */
  public String getAttributeValueOfNode( String nodeName, String attributeName, Document xmlDoc);

}
