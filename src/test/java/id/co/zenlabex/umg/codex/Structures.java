/*
 * Test helper that parses codex-test.xml from the classpath once, keeps its root in a static
 * field, and builds a MessageCodex for a structure id on each get. encode and decode wrap it,
 * using an 8192-byte buffer and asserting that the decode completed.
 */
package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * Loads the structures of codex-test.xml for the codex tests.
 */
public class Structures {
    static Element root;

    public static synchronized MessageCodex get(String id) throws Exception {
        // get is synchronized, so concurrent first calls still parse the file once.
        if (root == null) {
            root = new SAXBuilder().build(Structures.class.getResourceAsStream("/codex-test.xml")).getRootElement();
        }
        return MessageCodex.parseStruct(root, id);
    }

    public static ByteBuffer encode(String id, Map message) throws Exception {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        get(id).encode(buffer, message);
        // flip sets the limit to the encoded length and the position to zero, ready for decode or
        // text.
        buffer.flip();
        return buffer;
    }

    public static Map decode(String id, ByteBuffer buffer) throws Exception {
        Map message = new HashMap();
        assertTrue(get(id).decode(message, buffer));
        return message;
    }

    /**
     * The bytes left in the buffer, one char a byte.
     */
    public static String text(ByteBuffer buffer) throws Exception {
        // Reads the backing array, so it needs an array-backed buffer such as the ones encode
        // returns.
        return new String(buffer.array(), buffer.position(), buffer.remaining(), "ISO-8859-1");
    }
}
