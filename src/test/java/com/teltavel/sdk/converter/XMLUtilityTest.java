/*
 * Exercises XMLUtility as the converters use it. parseXML flattens a document into maps keyed by
 * dot-joined element paths: element text goes to the data map, attributes to the attribute map,
 * and format elements to the format set. A path argument narrows parsing to one element or
 * occurrence, and setExcludeNode leaves a named subtree out. The same class also builds response
 * documents and masks field text in place.
 */
package com.teltavel.sdk.converter;

import com.teltavel.sdk.common.StringLinkedHashMap;
import com.teltavel.sdk.common.StringMapIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.DocumentLoader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * XMLUtility as the converters use it: flattening request documents and Spectrum templates into
 * maps, and building response documents.
 */
public class XMLUtilityTest
{
  /**
   * A small template with a delimiter attribute on the root, a Version, an Order section, and
   * Request formats AU and S whose fields carry Type, Length, Alias and Mask.
   */
  private static final String TEMPLATE =
      "<SpectrumRequest MessageDelimiter=\"|\"><Version>1.0</Version>"
    + "<Order><FormatName>S</FormatName></Order>"
    + "<Request><AU Length=\"8\"><MerchantID Alias=\"MID\"><Type>N</Type><Length>6</Length>"
    + "<Mask><MaskWith>X</MaskWith></Mask></MerchantID>"
    + "<Amount><Type>N</Type><Length>2</Length></Amount></AU>"
    + "<S><OrderID><Type>A</Type><Length>4</Length></OrderID></S></Request></SpectrumRequest>";

  @Test
  public void flattensARequestDocument() throws Exception
  {
    Document doc = new DocumentLoader().loadFromString(
        "<Request Version=\"1.0\"><AU><MerchantID>123456</MerchantID><Amount>10</Amount></AU>"
        + "<M><Memo/></M></Request>");
    XMLUtility parser = new XMLUtility();
    parser.parseXML(doc, null);
    assertEquals("1.0", parser.getAttrMap().get("Request.Version"));
    assertEquals("123456", parser.getDataMap().get("Request.AU.MerchantID"));
    // An empty element maps to an empty string, not null.
    assertEquals("", parser.getDataMap().get("Request.M.Memo"));
    assertEquals(Arrays.asList(new Object[] {"Request.AU", "Request.M"}), Arrays.asList(parser.getFormatSet().toArray()));
    assertFalse(parser.gotDuplicateFormat());

    // A repeated format: the indexed path of validateAndConvertData selects one occurrence.
    doc = new DocumentLoader().loadFromString(
        "<Request Version=\"1.0\"><AU><Amount>1</Amount></AU><AU><Amount>2</Amount></AU></Request>");
    parser = new XMLUtility();
    parser.parseXML(doc, null);
    assertTrue(parser.gotDuplicateFormat());
    // The format list keeps every occurrence, while the duplicate flag records the repeat.
    assertEquals(Arrays.asList(new Object[] {"Request.AU", "Request.AU"}), parser.getAllFormatList());
    parser = new XMLUtility();
    // The 1-based indexes pick the second AU; the resulting keys carry no index, so Amount reads
    // 2.
    parser.parseXML(doc, "Request[1]/AU[2]");
    assertEquals("2", parser.getDataMap().get("Request.AU.Amount"));
    assertEquals("Request.AU", parser.getFormatSet().iterator().next());
  }

  @Test
  public void flattensASpectrumTemplate() throws Exception
  {
    XMLUtility parser = new XMLUtility();
    // With Request excluded, no format definitions reach the maps, which is why the AU length key
    // below is null.
    parser.setExcludeNode("Request");
    parser.parseXML(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")), null);
    // Keys start below the document element, whose attributes have bare names.
    assertEquals("|", parser.getAttrMap().get("MessageDelimiter"));
    assertEquals("1.0", parser.getDataMap().get("Version"));
    assertEquals("S", parser.getDataMap().get("Order.FormatName"));
    assertNull(parser.getDataMap().get("Request.AU.Amount.Length"));

    // Loading one format on demand keeps the full keys.
    parser = new XMLUtility();
    // Only the AU subtree is read: its keys keep the Request prefix, the document-level Version is
    // absent and S is not loaded. Nested Mask elements count as formats too.
    parser.parseXML(new ByteArrayInputStream(TEMPLATE.getBytes("UTF-8")), "//Request/AU");
    assertEquals("6", parser.getDataMap().get("Request.AU.MerchantID.Length"));
    assertEquals("8", parser.getAttrMap().get("Request.AU.Length"));
    assertEquals("MID", parser.getAttrMap().get("Request.AU.MerchantID.Alias"));
    assertNull(parser.getDataMap().get("Version"));
    assertTrue(parser.getFormatSet().contains("Request.AU.MerchantID"));
    assertTrue(parser.getFormatSet().contains("Request.AU.MerchantID.Mask"));
    assertFalse(parser.getFormatSet().contains("Request.S.OrderID"));
  }

  @Test
  public void buildsAResponseDocument() throws Exception
  {
    XMLUtility builder = new XMLUtility();
    Document doc = builder.initDocument();
    Node root = builder.createXML(doc, "xml");
    StringMapIF values = new StringLinkedHashMap();
    values.put("Response.T7.ResponseCode", "00");
    values.put("AuthCode", "A1B2C3");
    // Each entry becomes a child named by the last segment of its key, so Response.T7.ResponseCode
    // becomes ResponseCode, in the map's insertion order.
    builder.addFormatDataToXML(root, "SaleResponse", values);
    // Clearing the map afterwards leaves the built elements as they are.
    values.clear();
    // Appends IsConvError with 1, LeftoverData with rest, and an empty ErrorDescription when the
    // last argument is null.
    builder.closeXML(root, 1, "rest", null);
    assertEquals("<xml><SaleResponse><ResponseCode>00</ResponseCode><AuthCode>A1B2C3</AuthCode></SaleResponse>"
                 + "<IsConvError>1</IsConvError><LeftoverData>rest</LeftoverData><ErrorDescription/></xml>",
                 Utils.documentToXML(doc));
  }

  @Test
  public void masksTheFieldText() throws Exception
  {
    Document doc = new DocumentLoader().loadFromString("<Request><AU><Card>4111111111111111</Card><Pin>12</Pin></AU></Request>");
    XMLUtility util = new XMLUtility();
    // Twelve X laid over sixteen digits from the left leaves the last four digits showing.
    util.maskNodedata(doc, "Request.AU.Card", 'L', new StringBuffer("XXXXXXXXXXXX"));
    // With a mask longer than the text, both digits of 12 become stars, so masking stops at the
    // text's length.
    util.maskNodedata(doc, "Request.AU.Pin", 'R', new StringBuffer("*****"));
    assertEquals("XXXXXXXXXXXX1111", Utils.getXPathValue(doc, "//Card/text()"));
    assertEquals("**", Utils.getXPathValue(doc, "//Pin/text()"));
  }
}
