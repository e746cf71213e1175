/*
 * Pins down Utils helpers: XPath lookups and DOM text handling, literal string replacement,
 * padding, trimming and path checks. It also covers token replacement in attributes, unique SFTP
 * file names drawn from the shared Configurator, and splitting and rebuilding FileName.
 */
package com.teltavel.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.teltavel.sdk.configurator.Configurator;
import com.teltavel.sdk.framework.DocumentLoader;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The rules of the Utils helpers that the framework and converters rely on.
 */
public class UtilsTest
{
  @Test
  public void xpathAndTextRules() throws Exception
  {
    Document doc = new DocumentLoader().loadFromString(
        "<Config><LoadOnDemand>false</LoadOnDemand><Empty/><R><Depends>A</Depends></R></Config>");
    // null, not "", when nothing matches (SpectrumRequest treats null as "not configured").
    assertEquals("false", Utils.getXPathValue(doc, "//LoadOnDemand/text()"));
    assertNull(Utils.getXPathValue(doc, "//Missing/text()"));
    // An element with no text also gives null, the same as a path that matches nothing.
    assertNull(Utils.getXPathValue(doc, "//Empty/text()"));
    // Relative paths from a node, and an empty list when nothing matches.
    Node r = doc.getElementsByTagName("R").item(0);
    assertEquals(1, Utils.getXPathNodes(r, "Depends").getLength());
    assertEquals(0, Utils.getXPathNodes(doc, "//Missing").getLength());

    Node empty = doc.getElementsByTagName("Empty").item(0);
    // An empty element's text content is an empty string, yet it has no text node; setTextContent
    // adds one, and null removes it again.
    assertEquals("", Utils.getTextContent(empty));
    assertNull(Utils.getTextNode(empty));
    Utils.setTextContent("x", empty, doc);
    assertEquals("x", Utils.getTextContent(empty));
    Utils.setTextContent(null, empty, doc);
    assertNull(Utils.getTextNode(empty));
  }

  @Test
  public void stringRules()
  {
    // Literal replacement: "[#" would break a regular expression.
    assertEquals("Name #]", Utils.replace("[# Name #]", "[# ", ""));
    assertEquals("TCPBatchConfig.xml", Utils.replace("[%MODULE%]Config.xml", "[%MODULE%]", "TCPBatch"));
    // Each pair of hex digits becomes one character, so 0D0D gives two carriage returns.
    assertEquals("\r\r", Utils.hexToString("0D0D"));
    // Pads to a total length of 10: eight zeros go in front of the two digits.
    assertEquals("0000000042", Utils.padLeft("42", '0', 10));
    // Only the given character is cut, from both ends; the inner space stays.
    assertEquals("a b", Utils.trim(' ', "  a b "));
    assertTrue(Utils.isAbsolutePath("C:\\keys\\k.asc"));
    assertFalse(Utils.isAbsolutePath("keys/k.asc"));
    assertTrue(Utils.compareToEOF("EOFEOFEOF\r\r".getBytes()));
    // The whole buffer must be the end-of-file marker; any bytes after it give false.
    assertFalse(Utils.compareToEOF("EOFEOFEOF\r\rPID=".getBytes()));
  }

  @Test
  public void tokensInAttributes() throws Exception
  {
    // The third argument is the value, the fourth the token (DispatcherFactory's order).
    Document doc = new DocumentLoader().loadFromString(
        "<Request><H><PID file=\"[%MODULE%]Config.xml\" field=\"//HeaderInfo[@id='[%ID%]']/PID\"/></H></Request>");
    Utils.replaceTokensInAttributes(doc.getDocumentElement(), "field", "RFR", "[%ID%]");
    // With a null value the token is left in place.
    Utils.replaceTokensInAttributes(doc.getDocumentElement(), "file", null, "[%MODULE%]");
    Element pid = (Element)doc.getElementsByTagName("PID").item(0);
    assertEquals("//HeaderInfo[@id='RFR']/PID", pid.getAttribute("field"));
    assertEquals("[%MODULE%]Config.xml", pid.getAttribute("file"));
  }

  @Test
  public void uniqueSFTPFileNames() throws Exception
  {
    Configurator config = Configurator.getInstance();
    String first = Utils.getUniqueFileName(config, "123456", "batch1");
    String second = Utils.getUniqueFileName(config, "123456", "batch1");
    // The rules SFTPBatch applies to a caller-set name.
    assertTrue(first.startsWith("123456.") && first.endsWith(".asc") && first.length() <= 31);
    // Two calls with the same arguments give different names.
    assertFalse(first.equals(second));
    assertNull(Utils.getUniqueFileName(config, null, "batch1"));
    // A null PID and a 16-digit PID both give null.
    assertNull(Utils.getUniqueFileName(config, "1234567890123456", "batch1"));
  }

  @Test
  public void fileNames()
  {
    FileName fn = new FileName("/data/out/batch1.txt");
    assertEquals("batch1", fn.getName());
    fn.setExtension("pgp");
    assertEquals("/data/out/batch1.pgp", fn.toString());
    // A bare file name has an empty path, not null.
    assertEquals("", FileName.getPath("batch1.txt"));
    // A FileName built from parts joins path, name and extension with a slash and a dot.
    fn = new FileName();
    fn.setFilename("batch1");
    fn.setExtension("response");
    fn.setPath("/home/incoming");
    assertEquals("/home/incoming/batch1.response", fn.toString());
  }
}
