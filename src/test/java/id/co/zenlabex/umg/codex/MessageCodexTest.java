package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class MessageCodexTest {

    Map message() {
        Map message = new HashMap();
        message.put("raw", new byte[] {1, 2});
        message.put("name", "xyz");
        return message;
    }

    @Test
    public void structureEncodesAndDecodes() throws Exception {
        ByteBuffer buffer = Structures.encode("message", message());
        assertEquals("0007\u0001\u0002\u0000\u0000xyz", Structures.text(buffer));
        assertEquals(Structures.text(buffer), Structures.text(Structures.encode("message-src", message())));
        assertEquals(Structures.text(buffer), Structures.text(Structures.encode("message-class", message())));

        Map decoded = Structures.decode("message", buffer);
        assertEquals(11, buffer.position());
        assertArrayEquals(new byte[] {1, 2, 0, 0}, (byte[]) decoded.get("raw"));
        assertEquals("xyz", decoded.get("name"));
    }

    @Test
    public void encodesIntoBufferAndDecodesFromRaw() throws Exception {
        MessageCodex codex = Structures.get("message");
        Map message = message();
        codex.encode(message);
        ByteBuffer buffer = (ByteBuffer) message.get("!buffer");
        byte[] raw = new byte[buffer.position()];
        System.arraycopy(buffer.array(), 0, raw, 0, raw.length);

        Map decoded = new HashMap();
        decoded.put("!raw", raw);
        assertTrue(codex.decode(decoded));
        assertEquals("xyz", decoded.get("name"));
    }

    @Test
    public void unknownFieldTypeIsNotSupported() throws Exception {
        try {
            Structures.get("unknown-type");
            fail();
        } catch (RuntimeException expected) {
            assertEquals("Type 'no-such-codex' is not supported.", expected.getMessage());
        }
    }

    @Test
    public void partialMessageAnswersFalseAndKeepsPosition() throws Exception {
        ByteBuffer buffer = Structures.encode("message", message());
        buffer.limit(buffer.limit() - 2);
        assertFalse(Structures.get("message").decode(new HashMap(), buffer));
        assertEquals(0, buffer.position());
    }
}
