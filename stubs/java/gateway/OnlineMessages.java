// A plain stand-in for the payment gateway, which can't be had here (see the class comment).
package gateway;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A plain stand-in for the payment gateway, which can't be had here: the online messages the
 * HTTPS and TCP stand-ins read and answer. The field layout is read from the converter files in
 * $SPECTRUM_HOME/converter (or home/converter), so the stand-in parses what the SDK writes, and
 * every answer is computed from the request: an approval (ResponseCode 00) that carries the
 * request's own fields of the same name and an approval code derived from the order number and
 * amount.
 */
public final class OnlineMessages {

    private OnlineMessages() {
    }

    /**
     * @return the root element of a converter file
     */
    private static Element load(String name) throws Exception {
        String home = System.getenv("SPECTRUM_HOME");
        File file = new File(home == null ? "home" : home, "converter/" + name);
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file).getDocumentElement();
    }

    private static List<Element> children(Node node) {
        List<Element> list = new ArrayList<Element>();
        for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                list.add((Element) n);
        }
        return list;
    }

    private static Element child(Node node, String name) {
        for (Element e : children(node)) {
            if (e.getNodeName().equals(name))
                return e;
        }
        return null;
    }

    private static int intOf(Node node, String name) {
        return Integer.parseInt(child(node, name).getTextContent().trim());
    }

    /**
     * The approval code the gateway gives a transaction: six digits derived from its order number
     * and amount.
     */
    public static String approvalCode(String orderNumber, String amount) {
        return String.format("%06d", Math.floorMod((orderNumber.trim() + "/" + amount.trim()).hashCode(), 1000000));
    }

    /**
     * @return the value padded with spaces or cut to the length; the batch responses use it too
     */
    static String fit(String value, int length) {
        StringBuilder text = new StringBuilder(value);
        while (text.length() < length)
            text.append(' ');
        return text.substring(0, length);
    }

    /**
     * Reads the fields of one format: each child with a Length, in order, from data at offset.
     * @return the offset after the format, or -1 if the data is too short
     */
    private static int readFields(Element format, String data, int offset, Map<String, String> fields) {
        for (Element field : children(format)) {
            if (child(field, "Length") == null)
                continue;
            int length = intOf(field, "Length");
            if (offset + length > data.length())
                return -1;
            fields.put(field.getNodeName(), data.substring(offset, offset + length));
            offset += length;
        }
        return offset;
    }

    /**
     * Writes the fields of a response format (Position is 1-based inside the format) with the
     * values given, into a format of the given start text.
     * @return the format, or null when a field has no value
     */
    private static String writeFields(Element format, String start, Map<String, String> values) {
        StringBuilder text = new StringBuilder(start);
        for (Element field : children(format)) {
            String value = values.get(field.getNodeName());
            if (value == null)
                return null;
            int position = intOf(field, "Position");
            int length = intOf(field, "Length");
            while (text.length() < position - 1 + length)
                text.append(' ');
            text.replace(position - 1, position - 1 + length, fit(value, length));
        }
        return text.toString();
    }

    /**
     * Adds the values an approval carries: ResponseCode 00 and, where the request has an order
     * number and amount, the approval code derived from them.
     */
    private static void approve(Map<String, String> values, String amountField) {
        values.put("ResponseCode", "00");
        String order = values.get("MerchantOrderNumber");
        String amount = values.get(amountField);
        if (order != null && amount != null)
            values.put("AuthorizationCode", approvalCode(order, amount));
    }

    /**
     * Parses a text request (converter/SpectrumOnlineRequest.xml): the format named by its first
     * FormatIndicatorLength characters, its PrefixData, then its fields.
     * @return the fields by name (not trimmed) and "Format", or null if the request can't be parsed
     */
    public static Map<String, String> parseText(String message) throws Exception {
        Element root = load("SpectrumOnlineRequest.xml");
        int indicator = intOf(root, "FormatIndicatorLength");
        if (message.length() < indicator)
            return null;
        String name = message.substring(0, indicator);
        Element format = child(child(root, "Request"), name);
        if (format == null)
            return null;
        Map<String, String> fields = new LinkedHashMap<String, String>();
        fields.put("Format", name);
        if (readFields(format, message, format.getAttribute("PrefixData").length(), fields) < 0)
            return null;
        return fields;
    }

    /**
     * Answers a parsed text request with the response format that MessageFormat names for it
     * (converter/SpectrumOnlineResponse.xml), ended by CR.
     */
    public static String answerText(Map<String, String> request) throws Exception {
        Element answers = child(child(load("SpectrumOnlineRequest.xml"), "MessageFormat"), request.get("Format"));
        String name = child(answers, "Response").getTextContent().trim();
        Element format = child(child(load("SpectrumOnlineResponse.xml"), "Response"), name);
        Map<String, String> values = new LinkedHashMap<String, String>(request);
        approve(values, "Amount");
        return writeFields(format, name, values) + "\r";
    }

    /**
     * Parses a PNS request (converter/SpectrumOnlinePNSRequest.xml): the message type, the 8-byte
     * bitmap, then the fields of each set bit in bit order.
     * @return the fields by name (not trimmed) and "MessageType", or null if it can't be parsed
     */
    public static Map<String, String> parsePNS(byte[] message) throws Exception {
        String data = new String(message, StandardCharsets.ISO_8859_1);
        Element request = child(load("SpectrumOnlinePNSRequest.xml"), "Request");
        Map<String, String> fields = new LinkedHashMap<String, String>();
        int offset = readFields(child(request, "MessageHeader"), data, 0, fields);
        if (offset < 0 || offset + 8 > message.length)
            return null;
        List<Element> bits = children(child(request, "BitMap"));
        int bitmap = offset;
        offset += 8;
        for (int bit = 1; bit <= 64; bit++) {
            if ((message[bitmap + (bit - 1) / 8] & (0x80 >> ((bit - 1) % 8))) == 0)
                continue;
            Element format = null;
            for (Element e : bits) {
                if (e.getAttribute("Bit").equals(Integer.toString(bit)))
                    format = e;
            }
            if (format == null || (offset = readFields(format, data, offset, fields)) < 0)
                return null;
        }
        if (offset != message.length)
            return null;
        return fields;
    }

    /**
     * Answers a PNS request: message type + 10, a bitmap of every response bit
     * (converter/SpectrumOnlinePNSResponse.xml) whose fields all have a value, then their data.
     * @param request the parsed request
     * @param totals the batch's detail count and total amount, for a trailer; else null
     */
    public static byte[] answerPNS(Map<String, String> request, long[] totals) throws Exception {
        Element root = load("SpectrumOnlinePNSResponse.xml");
        String prefix = child(root, "FormatPrefix").getTextContent().trim();
        Map<String, String> values = new LinkedHashMap<String, String>(request);
        values.remove("MessageType");
        approve(values, "TxnAmount");
        if (totals != null) {
            values.put("TransactionCount", String.format("%06d", totals[0]));
            values.put("TxnAmount", String.format("%012d", totals[1]));
        }
        String type = String.format("%04d", Integer.parseInt(request.get("MessageType")) + 10);
        byte[] bitmap = new byte[8];
        StringBuilder body = new StringBuilder();
        for (int bit = 1; bit <= 64; bit++) {
            Element format = child(child(root, "Response"), prefix + bit);
            String data = format == null ? null : writeFields(format, "", values);
            if (data == null)
                continue;
            bitmap[(bit - 1) / 8] |= (byte) (0x80 >> ((bit - 1) % 8));
            body.append(fit(data, Integer.parseInt(format.getAttribute("Length"))));
        }
        byte[] head = type.getBytes(StandardCharsets.ISO_8859_1);
        byte[] tail = body.toString().getBytes(StandardCharsets.ISO_8859_1);
        byte[] answer = new byte[head.length + 8 + tail.length];
        System.arraycopy(head, 0, answer, 0, head.length);
        System.arraycopy(bitmap, 0, answer, head.length, 8);
        System.arraycopy(tail, 0, answer, head.length + 8, tail.length);
        return answer;
    }
}
