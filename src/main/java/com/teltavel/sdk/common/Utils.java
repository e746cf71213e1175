package com.teltavel.sdk.common;

import com.teltavel.sdk.configurator.ConfiguratorIF;

import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Static helpers shared by the whole SDK: string handling, DOM and XPath access, and a few
 * file and version helpers. None of the methods declares a checked exception unless noted.
 */
public class Utils
{
  /** The record that marks the end of a legacy batch file (see compareToEOF). */
  private static final byte[] EOF_RECORD = "EOFEOFEOF\r\r".getBytes();

  /** A namespace prefix in an XPath step, such as "p:" in "//p:Name". */
  private static final Pattern PREFIX = Pattern.compile("([A-Za-z_][\\w.\\-]*):[A-Za-z_*]");

  /** The last generated unique file name part, so two calls never give the same name. */
  private static String lastUnique = null;

  private Utils()
  {
  }

  /**
   * Joins two strings.
   */
  public static String concat(String a, String b)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(a).append(b);
    return buff.toString();
  }

  /**
   * Joins three strings.
   */
  public static String concat(String a, String b, String c)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(a).append(b).append(c);
    return buff.toString();
  }

  /**
   * Joins a string, a number and a string.
   */
  public static String concat(String a, int b, String c)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(a).append(b).append(c);
    return buff.toString();
  }

  /**
   * Joins four strings.
   */
  public static String concat(String a, String b, String c, String d)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(a).append(b).append(c).append(d);
    return buff.toString();
  }

  /**
   * Gets the attribute value of a particular node.
   * @param name The name of the attribute.
   * @param defValue The value returned when the node has no such attribute.
   * @param node The Node containing the attribute.
   * @return The value of the attribute, or defValue.
   */
  public static String getAttributeValue(String name, String defValue, Node node)
  {
    if (node == null || node.getAttributes() == null)
      return defValue;
    Node attr = node.getAttributes().getNamedItem(name);
    if (attr == null)
      return defValue;
    return attr.getNodeValue();
  }

  /**
   * Gets the attribute value of a particular node as a long.
   * @param name The name of the attribute.
   * @param defValue The value returned when the node has no such attribute.
   * @param node The Node containing the attribute.
   * @return The value of the attribute, or defValue.
   */
  public static long getLongAttributeValue(String name, long defValue, Node node)
  {
    String value = getAttributeValue(name, null, node);
    if (value == null)
      return defValue;
    return Long.parseLong(value.trim());
  }

  /**
   * Sets the text of an element. The first text child is replaced; one is added when there is
   * none. A null value removes the text.
   * @param value The text to set, or null.
   * @param node The element whose text is set.
   * @param doc The document that creates a new text node.
   */
  public static void setTextContent(String value, Node node, Document doc)
  {
    Node text = getTextNode(node);
    if (value == null)
    {
      if (text != null)
        node.removeChild(text);
      return;
    }
    if (text != null)
      text.setNodeValue(value);
    else
      node.appendChild(doc.createTextNode(value));
  }

  /**
   * Gets the text of a node: for an element the text of its own text children, for any other
   * node its value.
   * @param node The node to read.
   * @return The text, "" when there is none.
   */
  public static String getTextContent(Node node)
  {
    if (node == null)
      return "";
    if (node.getNodeType() != Node.ELEMENT_NODE && node.getNodeType() != Node.DOCUMENT_NODE)
      return node.getNodeValue() == null ? "" : node.getNodeValue();
    StringBuffer buff = new StringBuffer();
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        buff.append(child.getNodeValue());
    }
    return buff.toString();
  }

  /**
   * Gets the text node belonging to the current node if one exists.
   * @param node The node whose text node is being looked up.
   * @return The first text child, or null.
   */
  public static Node getTextNode(Node node)
  {
    if (node == null)
      return null;
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE)
        return child;
    }
    return null;
  }

  /**
   * Evaluates an XPath to a list of nodes.
   * @param context The node the path is evaluated from (a Document or any node).
   * @param xpath The path.
   * @return The nodes found (an empty list when nothing matches), or null when the path fails.
   */
  public static NodeList getXPathNodes(Node context, String xpath)
  {
    try
    {
      return (NodeList)newXPath(context, xpath).evaluate(xpath, context, XPathConstants.NODESET);
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Gets an XPath value as a String.
   * @param doc The Document containing the field.
   * @param xpath The path to the field, such as "//A/B/text()".
   * @return The text of the first node found, or null when nothing matches.
   */
  public static String getXPathValue(Document doc, String xpath)
  {
    try
    {
      Node node = (Node)newXPath(doc, xpath).evaluate(xpath, doc, XPathConstants.NODE);
      if (node == null)
        return null;
      if (node.getNodeType() == Node.ELEMENT_NODE)
        return getTextContent(node);
      return node.getNodeValue();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  // A prefixed path gets a NamespaceContextImpl for the first prefix, bound to the URI the
  // document declares for it.
  private static XPath newXPath(Node context, String xpath)
  {
    XPath path = XPathFactory.newInstance().newXPath();
    Matcher m = PREFIX.matcher(xpath);
    if (m.find())
    {
      Document doc = context.getNodeType() == Node.DOCUMENT_NODE ? (Document)context : context.getOwnerDocument();
      String uri = doc.getDocumentElement() == null ? null : doc.getDocumentElement().lookupNamespaceURI(m.group(1));
      if (uri != null)
        path.setNamespaceContext(new NamespaceContextImpl(m.group(1), uri));
    }
    return path;
  }

  /**
   * Clones a document.
   * @param doc The source document to clone.
   * @return A deep, independent copy.
   */
  public static Document cloneDocument(Document doc)
  {
    if (doc == null)
      return null;
    return (Document)doc.cloneNode(true);
  }

  /**
   * Converts a Document to XML.
   * @param doc The source document to convert.
   * @return The XML text, or null when the document cannot be written.
   */
  public static String documentToXML(Document doc)
  {
    if (doc == null)
      return null;
    try
    {
      Transformer transformer = TransformerFactory.newInstance().newTransformer();
      transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter writer = new StringWriter();
      transformer.transform(new DOMSource(doc), new StreamResult(writer));
      return writer.toString();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Converts a string to boolean.
   * @param value The string to convert.
   * @return true only for "true" in any letter case.
   */
  public static boolean stringToBoolean(String value)
  {
    return value != null && value.trim().equalsIgnoreCase("true");
  }

  /**
   * Determines whether or not a path represents an absolute path (Unix or Windows form).
   * @param path The path to check.
   * @return true if the path is absolute.
   */
  public static boolean isAbsolutePath(String path)
  {
    if (path == null || path.length() == 0)
      return false;
    if (path.startsWith("/") || path.startsWith("\\"))
      return true;
    return path.length() > 2 && Character.isLetter(path.charAt(0)) && path.charAt(1) == ':'
           && (path.charAt(2) == '\\' || path.charAt(2) == '/');
  }

  /**
   * Replaces every occurrence of a literal string.
   * @param source The text to change.
   * @param find The literal text to look for.
   * @param with The replacement.
   * @return The changed text.
   */
  public static String replace(String source, String find, String with)
  {
    if (source == null || find == null || find.length() == 0 || with == null)
      return source;
    StringBuffer buff = new StringBuffer();
    int start = 0;
    int pos;
    while ((pos = source.indexOf(find, start)) != -1)
    {
      buff.append(source.substring(start, pos)).append(with);
      start = pos + find.length();
    }
    buff.append(source.substring(start));
    return buff.toString();
  }

  /**
   * Converts pairs of hex digits into characters. For example "0D0A" gives CR LF.
   * @param hex The hex digits.
   * @return The characters.
   */
  public static String hexToString(String hex)
  {
    StringBuffer buff = new StringBuffer();
    for (int i = 0; i + 1 < hex.length(); i += 2)
      buff.append((char)Integer.parseInt(hex.substring(i, i + 2), 16));
    return buff.toString();
  }

  /**
   * Pads a string on the left to a length. For example ("42", '0', 10) gives "0000000042".
   * @param value The text to pad.
   * @param pad The padding character.
   * @param length The length wanted.
   * @return The padded text; text already as long is returned unchanged.
   */
  public static String padLeft(String value, char pad, int length)
  {
    StringBuffer buff = new StringBuffer();
    for (int i = value.length(); i < length; i++)
      buff.append(pad);
    buff.append(value);
    return buff.toString();
  }

  /**
   * Formats the current time.
   * @param pattern A SimpleDateFormat pattern.
   * @return The current time in that pattern.
   */
  public static String getCustomDateString(String pattern)
  {
    return new SimpleDateFormat(pattern).format(new Date());
  }

  /**
   * Determines whether a string is an integer.
   */
  public static boolean isInteger(String value)
  {
    try
    {
      Integer.parseInt(value.trim());
      return true;
    }
    catch (Exception ex)
    {
      return false;
    }
  }

  /**
   * Gets an environment variable, or the system property of that name when the variable is not
   * set.
   * @param name The name of the variable.
   * @return The value, or null.
   */
  public static String getenv(String name)
  {
    String value = System.getenv(name);
    if (value == null)
      value = System.getProperty(name);
    return value;
  }

  /**
   * Makes a unique name for a file sent to the SFTP server: the PID, a dot, a time stamp, a dot
   * and the configured file extension (default "asc"), at most 31 characters.
   * @param config The configuration holding the SFTP file extension.
   * @param pid The PID the name starts with.
   * @param submissionName The name of the submission.
   * @return The name, or null when no valid name can be made.
   */
  public static String getUniqueFileName(ConfiguratorIF config, String pid, String submissionName)
  {
    try
    {
      if (pid == null || pid.length() == 0)
        return null;
      String ext = config.getSFTPBatch().getFileExtension();
      if (ext == null)
        ext = "asc";
      String unique;
      synchronized (Utils.class)
      {
        unique = getCustomDateString("yyMMddHHmmssSSS");
        while (unique.equals(lastUnique))
        {
          Thread.sleep(1);
          unique = getCustomDateString("yyMMddHHmmssSSS");
        }
        lastUnique = unique;
      }
      String name = pid + "." + unique + "." + ext;
      if (name.length() > 31)
        return null;
      return name;
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Lists the values of all public no-argument methods of an object whose name starts with a
   * prefix, one "name=value" per line, for debug logging.
   * @param obj The object to read.
   * @param prefix The method name prefix, such as "get".
   * @return The list.
   */
  public static String getMethodReturnValues(Object obj, String prefix)
  {
    StringBuffer buff = new StringBuffer();
    Method[] methods = obj.getClass().getMethods();
    Arrays.sort(methods, new Comparator()
    {
      public int compare(Object a, Object b)
      {
        return ((Method)a).getName().compareTo(((Method)b).getName());
      }
    });
    for (int i = 0; i < methods.length; i++)
    {
      Method method = methods[i];
      if (!method.getName().startsWith(prefix) || method.getParameterTypes().length != 0
          || method.getReturnType() == Void.TYPE || method.getName().equals("getClass"))
        continue;
      buff.append(method.getName()).append('=');
      try
      {
        buff.append(method.invoke(obj, new Object[0]));
      }
      catch (Exception ex)
      {
        buff.append(ex.toString());
      }
      buff.append(System.getProperty("line.separator"));
    }
    return buff.toString();
  }

  /**
   * Call the generateField method of an instantiated object whose name may have been generated
   * at runtime.
   * @param className The name of the class.
   * @return The value of the field, or null when it cannot be made.
   */
  public static String callAutoGenerateFieldMethod(String className)
  {
    try
    {
      Object obj = Class.forName(className).getDeclaredConstructor().newInstance();
      Object value = obj.getClass().getMethod("generateField").invoke(obj);
      return value == null ? null : value.toString();
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Replaces a token in the value of an attribute of an element and all its descendants.
   * @param node The element where the search starts.
   * @param attribName The name of the attribute whose value is changed.
   * @param value The value put in place of the token; null leaves the attributes unchanged.
   * @param token The token to replace, such as "[%ID%]".
   */
  public static void replaceTokensInAttributes(Node node, String attribName, String value, String token)
  {
    if (node == null || value == null)
      return;
    if (node.getNodeType() == Node.ELEMENT_NODE && ((Element)node).hasAttribute(attribName))
    {
      Element elem = (Element)node;
      elem.setAttribute(attribName, replace(elem.getAttribute(attribName), token, value));
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
      replaceTokensInAttributes(child, attribName, value, token);
  }

  /**
   * Masks a field in an xml message: every character of the text of each &lt;field&gt; element
   * becomes '*'.
   * @param field the field to mask.
   * @param xmlMessage the message to mask the field.
   * @return xml string with field masked.
   */
  public static String maskField(String field, String xmlMessage)
  {
    if (field == null || xmlMessage == null)
      return xmlMessage;
    Matcher m = Pattern.compile("(<" + Pattern.quote(field) + "(\\s[^>]*)?>)([^<]*)(</" + Pattern.quote(field) + ">)")
                       .matcher(xmlMessage);
    StringBuffer buff = new StringBuffer();
    while (m.find())
    {
      String stars = m.group(3).replaceAll(".", "*");
      m.appendReplacement(buff, Matcher.quoteReplacement(m.group(1) + stars + m.group(4)));
    }
    m.appendTail(buff);
    return buff.toString();
  }

  /**
   * Gets the value of an attribute of the first element of a name within a document.
   * @param attrib The name of the attribute.
   * @param tagName The name of the element.
   * @param doc The Document instance.
   * @return The attribute value, or null.
   */
  public static String getAttributeValueOfNode(String attrib, String tagName, Document doc)
  {
    NodeList nodes = doc.getElementsByTagName(tagName);
    if (nodes.getLength() == 0)
      return null;
    return getAttributeValue(attrib, null, nodes.item(0));
  }

  /**
   * Strips a character from both ends of a string.
   * @param c The character to strip.
   * @param s The text.
   * @return The stripped text.
   */
  public static String trim(char c, String s)
  {
    if (s == null)
      return s;
    int start = 0;
    int end = s.length();
    while (start < end && s.charAt(start) == c)
      start++;
    while (end > start && s.charAt(end - 1) == c)
      end--;
    return s.substring(start, end);
  }

  /**
   * Makes the SDK version string: the five numbers joined with dots.
   * @param os The OS value.
   * @param framework The framework value.
   * @param mode The mode value (Internet, Intranet or IntranetSSL).
   * @param container The container value.
   * @param version The version number.
   * @return The version string, such as "1.1.2.1.100".
   */
  public static String makeVersion(int os, int framework, int mode, int container, int version)
  {
    StringBuffer buff = new StringBuffer();
    buff.append(os).append('.').append(framework).append('.').append(mode).append('.')
        .append(container).append('.').append(version);
    return buff.toString();
  }

  /**
   * Loads an XML document packaged on the class path.
   * @param resourcePath The resource name, such as "com/teltavel/sdk/common/RuleEngine.xml".
   * @param context The object whose class loader finds the resource.
   * @return The document, or null when the resource is not packaged.
   */
  public static Document getEmbeddedDocument(String resourcePath, Object context) throws Exception
  {
    InputStream in = FileHandler.getFileAsInputStream(context, resourcePath);
    if (in == null)
      return null;
    try
    {
      return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
    }
    finally
    {
      in.close();
    }
  }

  /**
   * Determines whether a record is the end-of-file record "EOFEOFEOF" CR CR.
   * @param record The record read.
   * @return true for the EOF record.
   */
  public static boolean compareToEOF(byte[] record)
  {
    return record != null && Arrays.equals(record, EOF_RECORD);
  }

  /**
   * Gets the path of the default trust store of the running JRE.
   * @return The path, or null when there is none.
   */
  public static String getCacertsPath()
  {
    File file = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");
    if (file.exists())
      return file.getAbsolutePath();
    return null;
  }
}
