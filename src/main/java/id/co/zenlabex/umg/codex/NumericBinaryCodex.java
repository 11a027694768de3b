/*
 * Turns the raw bytes from the inherited decode into a BigDecimal, scales it by the multiplicand
 * and stores it under the codex id.
 */
package id.co.zenlabex.umg.codex;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Decoded value is a BigDecimal; attributes and encode as StringNumericBinaryCodex.
 *
 * @see StringNumericBinaryCodex
 */
public class NumericBinaryCodex extends StringNumericBinaryCodex {

    @Override
    public boolean decode(Map message, ByteBuffer buffer) {
        byte[] bytes = decode(buffer);
        if (bytes == null) {
            // A null means no value was read, so the map is left unchanged.
            return false;
        }
        BigDecimal a = BIG_DECIMAL_0;
        for (int i = 0, count = bytes.length; i < count; i++) {
            int val = bytes[i] & 0xFF;
            // Type 1 reads the bytes as an unsigned big-endian integer, e.g. 0x01 0x2C gives
            // 1*256+44 = 300.
            if (type == 1) {
                a = a.multiply(BigDecimal.valueOf(0x100)).add(BigDecimal.valueOf(val));
            } else {
                // Other types read two decimal nibbles per byte, e.g. 0x12 0x3F gives 123 with a
                // positive sign.
                a = a.multiply(BigDecimal.TEN).add(BigDecimal.valueOf(val / 0x10));
                if (type == 3 || i < count - 1) {
                    a = a.multiply(BigDecimal.TEN).add(BigDecimal.valueOf(val % 0x10));
                } else if ((val & 0x0F) != 0x0F) {
                    // packed sign nibble: 0xF positive, otherwise negative
                    a = a.negate();
                }
            }
        }
        // A multiplicand of 0.01 would turn 123 into 1.23.
        message.put(getId(), a.multiply(multiplicand));
        return true;
    }
}
