package com.teltavel.sdk.converter;

import com.teltavel.sdk.comm.CommIF;
import com.teltavel.sdk.common.Utils;
import com.teltavel.sdk.framework.DocumentLoader;
import com.teltavel.sdk.framework.interfaces.NetMode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The online, PNS and batch converters on the shipped templates of $SPECTRUM_HOME/converter. A case
 * that needs a template entry the shipped files lack adds it to the loaded template; the
 * templates are read again after each case.
 */
public class SpectrumConverterTest
{
  private static final String PNS_HEADER =
      "<Request Version=\"1.0\"><MessageHeader><MessageType>0100</MessageType></MessageHeader><BitMap>";

  private static ConverterArgs pnsRequest(String bits, boolean mask) throws Exception
  {
    ConverterArgs args = new ConverterArgs();
    args.setRequestDoc(new DocumentLoader().loadFromString(PNS_HEADER + bits + "</BitMap></Request>"));
    args.setNetMode(NetMode.PNS_INTERNET);
    args.setMask(mask);
    return args;
  }

  /** Each reset drops the cached templates of all three types. */
  @After
  public void readTemplatesAgain() throws Exception
  {
    SpectrumRequest.getInstance("Batch").reset();
    SpectrumResponse.getInstance("Batch").reset();
  }

  @Test
  public void pnsConverterUsesItsOwnHelpers() throws Exception
  {
    SpectrumOnlineConverter converter = new SpectrumOnlineConverter(NetMode.PNS_INTERNET);
    ConverterArgs args = pnsRequest("<Card><PAN>4012888888881</PAN></Card><Amount><TxnAmount>1000</TxnAmount></Amount>"
                                    + "<Order><MerchantOrderNumber>PNS-1</MerchantOrderNumber></Order>", true);
    converter.convertRequest(args);
    // The format and the masked text come from the converted message, the only text there is.
    assertNotNull(args.getFormat());
    String masked = args.getMaskedRequest();
    assertTrue(masked, masked.startsWith("0100") && masked.endsWith("XXXXXXXXXXXX1      000000001000" + String.format("%-22s", "PNS-1")));

    // The PNS template pairs no message formats.
    assertFalse(converter.messageMatches("0100", "0110"));

    SpectrumRequest request = SpectrumRequest.getInstance("PNSOnline");
    SpectrumResponse response = SpectrumResponse.getInstance("PNSOnline");
    converter.reset();
    assertNotSame(request, SpectrumRequest.getInstance("PNSOnline"));
    assertNotSame(response, SpectrumResponse.getInstance("PNSOnline"));
  }

  @Test
  public void pnsBitOfTheSecondBitmapAlone() throws Exception
  {
    SpectrumRequest.getInstance("PNSOnline").getAttrMap().put("Request.BitMap.Order.Bit", "66");
    ConverterArgs args = pnsRequest("<Order><MerchantOrderNumber>PNS-2</MerchantOrderNumber></Order>", false);
    new SpectrumOnlineConverter(NetMode.PNS_INTERNET).convertRequest(args);
    // The first bitmap comes first and has bit 1 set: a second bitmap follows, with bit 66 (its bit 2).
    byte[] bitmaps = {(byte)0x80, 0, 0, 0, 0, 0, 0, 0, 0x40, 0, 0, 0, 0, 0, 0, 0};
    assertArrayEquals(bitmaps, Arrays.copyOfRange(args.getReqByteArray(), 4, 20));
  }

  @Test
  public void pnsFormatThatIsItselfABitmap() throws Exception
  {
    // Bit 48 of the top bitmap carries the format's own bitmap in hex, with the format's bit set,
    // then the format's fields: at their fixed length for BitMapFixed, as variable data, which
    // meets no format Length, for BitMapVariable.
    for (String type : new String[] {"BitMapVariable", "BitMapFixed"})
    {
      SpectrumRequest.getInstance("PNSOnline").getAttrMap().put("Request.BitMap.Order.FormatType", type);
      if (type.equals("BitMapVariable"))
        SpectrumRequest.getInstance("PNSOnline").getAttrMap().put("Request.BitMap.Order.Length", "1");
      ConverterArgs args = pnsRequest("<Order><MerchantOrderNumber>PNS-3</MerchantOrderNumber></Order>", false);
      new SpectrumOnlineConverter(NetMode.PNS_INTERNET).convertRequest(args);
      byte[] bytes = args.getReqByteArray();
      assertArrayEquals(type, new byte[] {0, 0, 0, 0, 0, 1, 0, 0}, Arrays.copyOfRange(bytes, 4, 12));
      assertEquals(type, "0000000000010000" + String.format("%-22s", "PNS-3"), new String(bytes, 12, bytes.length - 12, "US-ASCII"));
      readTemplatesAgain();
    }
  }

  @Test
  public void batchOrderTypeByTheNotInRule() throws Exception
  {
    // A sale is an action code outside RF whose ActionCode field holds AU.
    SpectrumRequest template = SpectrumRequest.getInstance("Batch");
    template.getDataMap().put("Order.Sales.ActionCodeNotIn.List", "RF");
    template.getDataMap().put("Order.Sales.ActionCodeNotIn.AU.FormatName", "S");
    template.getDataMap().put("Order.Sales.ActionCodeNotIn.AU.FieldName", "ActionCode");
    template.getDataMap().put("Order.Sales.ActionCodeNotIn.AU.Value", "AU");
    ConverterArgs args = new ConverterArgs();
    args.setRequestDoc(new DocumentLoader().loadFromString(
        "<Request Version=\"1.0\"><S><MerchantOrderNumber>ORDER1</MerchantOrderNumber>"
        + "<Amount>1000</Amount><ActionCode>AU</ActionCode><AccountNumber>4012888888881</AccountNumber>"
        + "<ExpirationDate>1229</ExpirationDate></S></Request>"));
    new SpectrumBatchConverter().convertRequest(args);
    assertEquals(1000, args.getLongData());
    assertEquals("Sales", args.getOrderType().toString());
  }

  @Test
  public void batchResponses() throws Exception
  {
    // A last record without its record delimiter is left over, after the records before it.
    String header = String.format("%-120s", "PID=123456 HDR BATCH001");
    String order = String.format("%-120s", "SORDER1                000000001000AU4012888888881      122900A1B2C3");
    ConverterManager converter = new ConverterManager(CommIF.Module.TCP_BATCH);
    Document doc = converter.convertResponse(header + "\r" + order, "Response", "\r").getRespDoc();
    assertEquals("BATCH001", Utils.getXPathValue(doc, "//Control/FileName/text()"));
    assertEquals("1", Utils.getXPathValue(doc, "//IsConvError/text()"));
    assertEquals(order, Utils.getXPathValue(doc, "//LeftoverData/text()"));

    // A delimited record: the masked text masks the account number as the masked document does.
    SpectrumResponse.getInstance("Batch").getDataMap().put("Response.S.AccountNumber.Index", "4");
    ConverterArgs args = converter.convertResponse("SORDER1|000000001000|AU|4012888888881|1229|00|A1B2C3\r", "Response",
                                                   "\r", "|", CommIF.Module.TCP_BATCH, true);
    assertEquals("XXXXXXXXXXXX1", Utils.getXPathValue(args.getMaskedRespDoc(), "//Order/AccountNumber/text()"));
    assertEquals("SORDER1|000000001000|AU|XXXXXXXXXXXX1|1229|00|A1B2C3", args.getMaskedResponse());
  }
}
