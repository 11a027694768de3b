package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class BitmapCodexTest {

    Map message() {
        Map message = new HashMap();
        message.put("mti", "0200");
        message.put("pan", "4111111111111111");
        message.put("processing-code", "300000");
        message.put("account", "ACC-1");
        return message;
    }

    @Test
    public void hexBitmapWithSecondaryBitmap() throws Exception {
        ByteBuffer buffer = Structures.encode("iso-hex", message());
        assertEquals("0200E0000000000000000000000004000000164111111111111111300000" + "05ACC-1", Structures.text(buffer));

        Map decoded = Structures.decode("iso-hex", buffer);
        assertEquals(message(), decoded);
    }

    @Test
    public void binaryBitmapWithSecondaryBitmap() throws Exception {
        ByteBuffer buffer = Structures.encode("iso-binary", message());
        assertEquals("0200\u00e0\0\0\0\0\0\0\0\0\0\0\0\u0004\0\0\0" + "164111111111111111300000" + "05ACC-1", Structures.text(buffer));

        Map decoded = Structures.decode("iso-binary", buffer);
        assertEquals(message(), decoded);
        assertFalse(decoded.containsKey("stan"));
    }

    @Test
    public void decodeGoesOnFromTheFieldThatWasIncomplete() throws Exception {
        ByteBuffer buffer = Structures.encode("iso-hex", message());
        Codex bitmap = Structures.get("iso-hex").codex[1];
        int end = buffer.limit();
        buffer.position(4).limit(end - 3);
        Map decoded = message();
        decoded.remove("account");
        MessageCodex.context.set(new HashMap());
        try {
            assertFalse(bitmap.decode(decoded, buffer));
            buffer.limit(end);
            assertTrue(bitmap.decode(decoded, buffer));
        } finally {
            MessageCodex.context.set(null);
        }
        assertEquals(message(), decoded);
    }
}
