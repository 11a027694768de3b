/*
 * Encodes a variable BCD field and a negative packed decimal from the numeric-binary structure,
 * then checks the exact bytes and the decoded values.
 */
package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class NumericBinaryCodexTest {

    @Test
    public void bcdVariableAndPackedNegativeComeBack() throws Exception {
        Map message = new HashMap();
        message.put("bcd", new BigDecimal("12345"));
        message.put("packed", new BigDecimal("-1234567"));
        ByteBuffer buffer = Structures.encode("numeric-binary", message);
        byte[] bytes = new byte[buffer.remaining()];
        buffer.duplicate().get(bytes);
        // 12345 becomes length 0x05 then 01 23 45, two digits a byte with a leading zero nibble
        // for the odd count; -1234567 becomes 12 34 56 7D, where the final nibble D marks the
        // negative sign.
        assertArrayEquals(new byte[] {0x05, 0x01, 0x23, 0x45, 0x12, 0x34, 0x56, 0x7D}, bytes);

        Map decoded = new HashMap();
        assertTrue(Structures.get("numeric-binary").decode(decoded, buffer));
        assertEquals(new BigDecimal("12345"), decoded.get("bcd"));
        assertEquals(new BigDecimal("-1234567"), decoded.get("packed"));
    }
}
