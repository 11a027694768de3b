/*
 * Builds a request codex from the XML definition and encodes a sample field map into a byte
 * buffer. It prints a raw dump of the written bytes, then decodes them back into a second map and
 * checks it against the original.
 */
import id.co.zenlabex.umg.codex.MessageCodex;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.TreeMap;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Encodes an ISO 8583 style request from example/iso8583.xml and decodes it again.
 */
public class CodexExample {
    public static void main(String[] args) throws Exception {
        Element root = new SAXBuilder().build(new File("example/iso8583.xml")).getRootElement();
        MessageCodex codex = MessageCodex.parseStruct(root, "request");

        Map message = new TreeMap();
        message.put("mti", "0200");
        message.put("pan", "4111111111111111");
        message.put("processing-code", "300000");
        message.put("amount", new BigDecimal("150000.00"));
        message.put("stan", "000123");
        message.put("terminal-id", "TERM01");

        ByteBuffer buffer = ByteBuffer.allocate(1024);
        codex.encode(buffer, message);
        System.out.println("encoded " + MessageCodex.dumpRaw("request", buffer.array(), 0, buffer.position()));

        // Flip sets the limit to the encoded length and the position to zero, so decode reads
        // exactly the bytes encode wrote.
        buffer.flip();
        Map decoded = new TreeMap();
        codex.decode(decoded, buffer);
        System.out.println("decoded " + decoded);
        // Removing the length entry lets equals compare only the sample fields.
        decoded.remove("length");
        System.out.println("equal to the encoded map: " + decoded.equals(message));
    }
}
