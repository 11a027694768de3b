/*
 * Converts a numeric message field to and from a block of length bytes: unsigned big-endian
 * binary, packed decimal with a trailing sign nibble, or unsigned BCD. Values are scaled by a
 * configured multiplicand. init calls the superclass init, then picks the type, multiplicand, null
 * substitute and a zero string of length*2 characters. encode turns the map value into a
 * BigDecimal, divides it by the multiplicand, builds the bytes and passes them to the superclass
 * byte-array encode. decode takes raw bytes from the superclass decode and stores a
 * zero-left-padded decimal string in the map.
 */
package id.co.zenlabex.umg.codex;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Element;

public class StringNumericBinaryCodex extends BinaryCodex {
    /**
     * Binary - 1
     * Packed - 2
     * BCD - 3
     */
    protected int type;

    /**
     * Posisi decimal point packed.
     */
    protected int packedPos;
    /**
     * Map values equal the wire value times this. With 0.01, wire 12345 decodes to 123.45, and
     * encoding 123.45 writes 12345.
     */
    protected BigDecimal multiplicand;
    /**
     * Used when the map holds no value. An empty null-value attribute sets it to null, so encode
     * logs an error and writes zero.
     */
    protected BigDecimal nullValue;
    /**
     * Holds length*2 zeros, the largest number of decimal digits that length bytes of BCD can
     * hold. It is used to left-pad decoded results.
     */
    protected String strPad;

    @Override
    public void init(Element conf) {
        
        super.init(conf);
        String decimalFormat = conf.getAttributeValue("decimal-format");
        // Matches forms such as "P(2)", which select packed decimal with packedPos 2.
        Pattern pPattern = Pattern.compile("P\\((\\d+)\\)");
        // Testing for null in this first branch keeps null away from pPattern.matcher in the else
        // branch, so a missing attribute means binary.
        if ("binary".equals(decimalFormat) || decimalFormat == null) {
            type = 1;
        } else if ("packed".equals(decimalFormat)) {
            type = 2;
            packedPos = 0;
        } else if ("bcd".equals(decimalFormat)) {
            type = 3;
        } else {
            Matcher pMatcher = pPattern.matcher(decimalFormat);
            if (pMatcher.matches()) {
                type = 2;
                packedPos = Integer.parseInt(pMatcher.group(1));
            } else {
                throw new RuntimeException("Invalid decimal-format [" + decimalFormat + "]");
            }
        }
        multiplicand = new BigDecimal(conf.getAttributeValue("multiplicand", "1"));
        {
            String nullValueStr = conf.getAttributeValue("null-value", "0");

            strPad = "";
            while (strPad.length() < length * 2) {
                strPad += "0";
            }
            nullValue = nullValueStr.length() > 0 ? new BigDecimal(nullValueStr) : null;
        }
    } // public void init(Element conf) {

    @Override
    public void encode(ByteBuffer buffer, Map message) {
        Object o = message.get(getId());
        BigDecimal bigDec;
        if (o instanceof BigDecimal) {
            bigDec = (BigDecimal) o;
        } else if (o instanceof String) {
            bigDec = new BigDecimal((String) o);
        } else if (o == null) {
            if (nullValue != null) {
                bigDec = nullValue;
            } else {
                bigDec = BigDecimal.ZERO;
                log.error("Invalid number '" + id + "' is null");
            }
        } else {
            bigDec = new BigDecimal(o.toString());
        }
        // divide without a MathContext throws ArithmeticException when the quotient does not
        // terminate, for example 1 divided by a multiplicand of 3.
        bigDec = bigDec.divide(multiplicand);
        byte[] bytes = new byte[length];
        if (type == 1) {
            // longValue drops any fraction. Bytes are written big-endian from the last index, so
            // 258 with length 2 gives 0x01 0x02; higher bytes that do not fit are dropped.
            long l = bigDec.longValue();
            for (int i = length - 1; i >= 0; i--) {
                bytes[i] = (byte) (l & 0xFF);
                l /= 256;
            }
        } else if (type == 2) {
            boolean positive = bigDec.signum() != -1;
            String val;
            if (!positive) {
                bigDec = bigDec.negate();
            }
            val = bigDec.toBigInteger().toString();

            // sign nibble: 0xF positive, 0xD negative
            bytes[length - 1] = (byte) (positive ? 0x0F : 0x0D);
            // The last byte's low nibble already holds the sign, so digits start in its high
            // nibble and fill leftward. 123 in 3 bytes gives 00 12 3F; the fraction is dropped by
            // toBigInteger.
            boolean high = true;
            int pos = bytes.length - 1;
            int valLen = val.length() - 1;
            for (; pos >= 0 && valLen >= 0; valLen--) {
                int digit = val.charAt(valLen) - '0';
                if (high) {
                    bytes[pos] |= (digit << 4);
                    high = false;
                    pos--;
                } else {
                    bytes[pos] = (byte) digit;
                    high = true;
                }
            }
        } else if (type == 3) {
            boolean positive = bigDec.signum() != -1;
            String val;
            if (!positive) {
                bigDec = bigDec.negate();
            }
            val = bigDec.toBigInteger().toString();
            // BCD has no sign nibble, so -5 encodes the same as 5. Digits start in the low nibble
            // of the last byte: 123 in 2 bytes gives 01 23. Digits beyond 2*length are dropped
            // once pos goes below 0.
            boolean high = false;
            int pos = bytes.length - 1;
            int valLen = val.length() - 1;
            for (; pos >= 0 && valLen >= 0; valLen--) {
                int digit = val.charAt(valLen) - '0';
                if (high) {
                    bytes[pos] |= (digit << 4);
                    high = false;
                    pos--;
                } else {
                    bytes[pos] = (byte) digit;
                    high = true;
                }
            }

        } else {
            throw new RuntimeException("Not supported..");
        }

        encode(buffer, bytes);
    } // public void encode(ByteBuffer buffer,Map message) {

    @Override
    public boolean decode(Map message, ByteBuffer buffer) {
        byte[] bytes = decode(buffer);

        if (bytes != null) {
            // An empty array stores BigDecimal.ZERO, not a string, and then reaches the final
            // return true.
            if (bytes.length == 0) {
                message.put(getId(), BigDecimal.ZERO);
            } else if (type == 1) {
                long l = 0;

                // Accumulates the bytes as unsigned big-endian; a long holds at most 8 such bytes
                // without overflow.
                for (int i = 0, len = bytes.length; i < len; i++) {
                    int val = bytes[i];
                    if (val < 0) {
                        val += 0x100;
                    }
                    l *= 0x100;
                    l += val;
                }
                BigDecimal bigDec = new BigDecimal(l);
                bigDec = bigDec.multiply(multiplicand);
                String val = strPad + bigDec.toString();

                // The start index works out to min(2*length, digits), so the result is left-padded
                // to 2*length characters but never cut. With length 2 and 258, "0000258" from
                // index 3 gives "0258".
                message.put(getId(), val.substring(Math.min(strPad.length(), val.length() - (length * 2))));
                return true;
            } else if (type == 2) {
                // Every byte except the last gives two digits, and the last gives one digit plus
                // the sign nibble. Any sign nibble other than 0xF negates the value, so 00 12 3F
                // reads as 123. The loop counts to length rather than bytes.length.
                BigDecimal a = BigDecimal.ZERO;
                int i = 0;
                for (int len = length - 1; i < len; i++) {
                    int val = bytes[i];
                    if (val < 0) {
                        val += 0x100;
                    }
                    int digit = val / 0x10;
                    a = a.multiply(BigDecimal.TEN).add(new BigDecimal(digit));
                    digit = val % 0x10;
                    a = a.multiply(BigDecimal.TEN).add(new BigDecimal(digit));
                }
                int val = bytes[i];
                if (val < 0) {
                    val += 0x100;
                }
                int digit = val / 0x10;
                a = a.multiply(BigDecimal.TEN).add(new BigDecimal(digit));
                digit = val & 0x0F;
                if (digit != 0x0F) {
                    a = a.negate();
                }
                a = a.multiply(multiplicand);
                String padded = strPad + a.toString();
                // Keeps only the last 2*length characters, so unlike binary a longer result is cut
                // on the left. With length 2 and 5, "00005" becomes "0005".
                message.put(getId(), padded.substring(padded.length() - (length * 2)));
                return true;
            } else if (type == 3) {
                BigDecimal a = BigDecimal.ZERO;
                // Every nibble is a digit and there is no sign: 01 23 reads as 123.
                for (int i = 0, len = length; i < len; i++) {
                    int val = bytes[i];
                    if (val < 0) {
                        val += 0x100;
                    }
                    int digit = val / 0x10;
                    a = a.multiply(BigDecimal.TEN).add(new BigDecimal(digit));
                    digit = val % 0x10;
                    a = a.multiply(BigDecimal.TEN).add(new BigDecimal(digit));
                }
                a = a.multiply(multiplicand);
                String padded = strPad + a.toString();
                message.put(getId(), padded.substring(padded.length() - (length * 2)));
                return true;
            }
            // Reached after the empty-array case, because init only ever sets type to 1, 2 or 3.
            return true;
        }
        // The superclass decode returned null; the map is left untouched.
        return false;
    }
}
