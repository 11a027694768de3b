/*
 * Exercises the object-crypt structure, which writes a map in encrypted form. Its values must not
 * show in the encoded bytes, must come back equal with the same key, and must fail to decode under
 * another key or when the map holds a class the codex does not accept. The Before step sets the
 * link key property before each test.
 */
package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ObjectCodexTest {

    @Before
    public void linkKey() {
        // This key is 16 ASCII characters, a valid AES key length.
        System.setProperty("umg.crypt.key", "link-key-0123456");
    }

    @Test
    public void cryptedMessageComesBackAndHidesItsValues() throws Exception {
        Map message = new HashMap();
        message.put("pin", "SECRET-PIN-4321");
        message.put("amount", new BigDecimal("150.25"));
        ByteBuffer buffer = Structures.encode("object-crypt", message);
        // ISO-8859-1 turns each byte into one char, so contains checks the raw bytes.
        String raw = new String(buffer.array(), 0, buffer.limit(), "ISO-8859-1");
        assertFalse(raw.contains("SECRET-PIN-4321"));
        assertFalse(raw.contains("150.25"));

        Map decoded = new HashMap();
        assertTrue(Structures.get("object-crypt").decode(decoded, buffer));
        assertEquals(message, decoded);

        // Another key of the same length must make decoding the same bytes throw rather than
        // return a map.
        System.setProperty("umg.crypt.key", "other-key-654321");
        buffer.position(0);
        try {
            Structures.get("object-crypt").decode(new HashMap(), buffer);
            fail();
        } catch (Exception expected) {
        }
    }

    @Test
    public void classesOutsideTheMessageTypesAreNotRead() throws Exception {
        Map message = new HashMap();
        message.put("file", new File("x"));
        // Encoding a File succeeds; only decoding rejects it, and the error names the class.
        ByteBuffer buffer = Structures.encode("object-crypt", message);
        try {
            Structures.get("object-crypt").decode(new HashMap(), buffer);
            fail();
        } catch (Exception expected) {
            assertTrue(expected.getMessage().contains("java.io.File"));
        }
    }
}
