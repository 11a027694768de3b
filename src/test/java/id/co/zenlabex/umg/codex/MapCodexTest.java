package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class MapCodexTest {
    MapCodex codex = new MapCodex();

    ByteBuffer write(Map map) {
        ByteBuffer buffer = ByteBuffer.allocate(8192);
        codex.writeMap(buffer, map);
        buffer.flip();
        return buffer;
    }

    @Test
    public void everyValueKindComesBack() {
        Map nested = new HashMap();
        nested.put("inner", "x");
        Map map = new LinkedHashMap();
        map.put("string", "a=b;c\"d\\e\nf\u0001g\u00e9\u20ac");
        map.put("key=;\\\u0416", "k");
        map.put("decimal", new BigDecimal("-12.50"));
        map.put("int", new Integer(7));
        map.put("long", new Long(1234567890123L));
        map.put("date", new Date(1700000000123L));
        map.put("null", null);
        map.put("map", nested);
        map.put("list", Arrays.asList(new Object[] {"x", new BigDecimal("2")}));
        map.put("!plain", "internal");
        Map sent = new HashMap(map);
        map.put("bytes", new byte[] {0, 1, (byte) 0xFF, 'X'});
        map.put("secret", new CString("plain text"));

        Map read = new HashMap();
        assertTrue(codex.readMap(write(map), read));
        assertArrayEquals((byte[]) map.get("bytes"), (byte[]) read.remove("bytes"));
        assertEquals("plain text", read.remove("secret"));
        assertEquals(sent, read);
    }

    @Test
    public void internalKeysHoldingObjectsAreNotWritten() {
        Map map = new HashMap();
        map.put("!object", new HashMap());
        map.put("!tx", "tx");
        map.put("!transaction-id", "id");
        map.put("!list", Arrays.asList(new Object[] {"v"}));
        Map read = new HashMap();
        assertTrue(codex.readMap(write(map), read));
        assertEquals(Arrays.asList(new Object[] {"v"}), read.remove("!list"));
        assertTrue(read.isEmpty());
    }

    @Test
    public void incompleteMapAnswersFalseAndOtherBytesThrow() {
        Map map = new HashMap();
        map.put("a", "value");
        ByteBuffer buffer = write(map);
        buffer.limit(buffer.limit() - 3);
        assertFalse(codex.readMap(buffer, new HashMap()));
        map.put("a", "\u20ac");
        buffer = write(map);
        buffer.limit(buffer.limit() - 4);
        assertFalse(codex.readMap(buffer, new HashMap()));

        try {
            codex.readMap(ByteBuffer.wrap("HELLO".getBytes()), new HashMap());
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Invalid map code"));
        }
    }
}
