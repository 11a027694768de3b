package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class FieldCodexTest {

    @Test
    public void stringPaddingsAndLengthPrefixes() throws Exception {
        Map message = new HashMap();
        message.put("left", "12");
        message.put("right", "");
        message.put("llvar", "hello");
        message.put("bcd-lllvar", "xyz");
        message.put("secure", new CString("1234"));
        ByteBuffer buffer = Structures.encode("strings", message);
        assertEquals("000012      05hello\u0000\u0003xyz1234", Structures.text(buffer));

        Map decoded = Structures.decode("strings", buffer);
        CString secure = (CString) decoded.remove("secure");
        assertEquals("1234", secure.getPlain());
        assertEquals("*****", secure.toString());
        message.remove("secure");
        assertEquals(message, decoded);
    }

    @Test
    public void numericMultiplicandFormatAndNullValue() throws Exception {
        Map message = new HashMap();
        message.put("amount", new BigDecimal("150.00"));
        ByteBuffer buffer = Structures.encode("numerics", message);
        assertEquals("000000015000005.00", Structures.text(buffer));

        Map decoded = Structures.decode("numerics", buffer);
        assertEquals(new BigDecimal("150.00"), decoded.get("amount"));
        assertEquals(new BigDecimal("5.00"), decoded.get("fee"));
    }

    @Test
    public void binaryAndHexFixedAndVariable() throws Exception {
        Map message = new HashMap();
        message.put("var", new byte[] {0, 0, 5, 6});
        message.put("hex", "01 02");
        message.put("hex-var", "AB CD");
        ByteBuffer buffer = Structures.encode("binaries", message);
        assertEquals("02\u0005\u0006\u0001\u0002\u0000\u0000\u0002\u00ab\u00cd", Structures.text(buffer));

        Map decoded = Structures.decode("binaries", buffer);
        assertArrayEquals(new byte[] {5, 6}, (byte[]) decoded.get("var"));
        assertEquals("01 02 00 00", decoded.get("hex"));
        assertEquals("AB CD", decoded.get("hex-var"));
        assertFalse(Structures.get("binaries").decode(new HashMap(), ByteBuffer.wrap(buffer.array(), 0, 8)));
    }

    @Test
    public void stringNumericBinaryPackedAndBcd() throws Exception {
        Map message = new HashMap();
        message.put("binary", new BigDecimal("70000"));
        message.put("packed", "1234567.00");
        message.put("bcd", new BigDecimal("1.2345E+4"));
        ByteBuffer buffer = Structures.encode("string-numeric-binary", message);
        assertEquals("\u0000\u0001\u0011\u0070\u0012\u0034\u0056\u007f\u0001\u0023\u0045", Structures.text(buffer));

        Map decoded = Structures.decode("string-numeric-binary", buffer);
        assertEquals("00070000", decoded.get("binary"));
        assertEquals("01234567", decoded.get("packed"));
        assertEquals("012345", decoded.get("bcd"));

        message.put("binary", new BigDecimal("4294967295"));
        assertEquals("4294967295", Structures.decode("string-numeric-binary", Structures.encode("string-numeric-binary", message)).get("binary"));
    }
}
