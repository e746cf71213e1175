/*
 * Builds requests and replies without any transport. One Request comes from an inline PNS template
 * whose includes carry minimum and maximum counts, another from XML text, and a Response from a
 * loaded document. The tests check the XML produced, the validation of a required include, that
 * characters survive, and the conversion-error flag.
 */
package com.teltavel.sdk.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.teltavel.sdk.framework.exceptions.RequestException;
import com.teltavel.sdk.framework.factory.RequestFactory;
import com.teltavel.sdk.framework.interfaces.NetMode;
import com.teltavel.sdk.framework.interfaces.RequestIF;

import org.junit.Test;

/**
 * Requests built from a template with additional formats or from XML text, and a reply read
 * back, outside any transport.
 */
public class RequestResponseTest {

    /** A PNS template whose Card needs one instance and whose Amount may have none. */
    private static final String TEMPLATE = "<Request Version=\"1.0\"><MessageHeader><MessageType>[%MessageType=0100 %]"
            + "</MessageType></MessageHeader><BitMap>"
            + "<TemplateInclude filePrefix=\"PNS\" min=\"1\" max=\"1\">[# Card #]</TemplateInclude>"
            + "<TemplateInclude filePrefix=\"PNS\" min=\"0\" max=\"1\">[# Amount #]</TemplateInclude></BitMap></Request>";

    @Test
    public void includesWithAMinimumAreCheckedAgainstTheirInstances() throws Exception {
        RequestFactory factory = new RequestFactory();
        // The template is parsed from a string; its [%MessageType=0100 %] placeholder supplies the
        // 0100 that the expected XML shows.
        Request request = new Request("MinimumTransaction", new DocumentLoader().loadFromString(TEMPLATE), factory);
        // Asking for the Card format and setting PAN is what places Card in the output; Amount has
        // a minimum of 0 and no instance, so it is absent from the expected XML.
        request.getAdditionalFormat("Card").setField("PAN", "4012888888881");
        assertEquals("<Request Version=\"1.0\"><MessageHeader><MessageType>0100</MessageType></MessageHeader>"
                + "<BitMap><Card><PAN>4012888888881</PAN></Card></BitMap></Request>", request.getXML());

        try {
            // A fresh request never asks for Card, so building its XML breaks Card's minimum of 1
            // and must fail with FORMAT_VALIDATION_ERROR.
            new Request("MinimumTransaction", new DocumentLoader().loadFromString(TEMPLATE), factory).getXML();
            fail("a request without its Card was built");
        }
        catch (RequestException e) {
            assertSame(RequestIF.Error.FORMAT_VALIDATION_ERROR, e.getError());
        }
    }

    @Test
    public void xmlTextKeepsItsCharactersAndAnEmptyConversionFlagIsNoError() throws Exception {
        // An order read back from XML text that names its own encoding.
        Request order = new Request("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>"
                + "<Request><S><Name>Zo\u00eb M\u00fcller</Name></S></Request>", "raw", NetMode.INTRANET);
        // The accented characters must read back unchanged from text that declares ISO-8859-1.
        assertEquals("Zo\u00eb M\u00fcller", order.getField("Name"));

        Response reply = new Response(new DocumentLoader().loadFromString(
                "<xml><T7><ResponseCode>00</ResponseCode></T7><IsConvError/><LeftoverData/><ErrorDescription/></xml>"), "T700");
        // An empty IsConvError element must read as no conversion error, not as a failure.
        assertFalse(reply.isConversionError());
    }
}
