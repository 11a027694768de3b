/*
 * Encodes and decodes one field with the same fixed-width and length-prefixed layouts as
 * BinaryCodex, but the Map side holds hex text. encode parses the text with getBytes, and decode
 * renders the bytes back with getString as spaced uppercase hex pairs. The bcd-* formats here
 * write and read the prefix as an unsigned big-endian binary number, not packed decimal. Leading
 * zero bytes are never dropped. The strict decode returns null on short input, and decodePeek then
 * supplies partial data without consuming it.
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jdom.Element;

public class BinaryHexCodex extends Codex {

    int start;
    int length;
    int varType;
    boolean ignoreTruncated;

    /**
     * A missing or unknown format leaves varType at 0, which means fixed width; a missing length
     * attribute makes Integer.parseInt throw.
     */
    public void init(Element conf) {
        id = conf.getAttributeValue("id");
        length = Integer.parseInt(conf.getAttributeValue("length"));
        ignoreTruncated = "true".equals(conf.getAttributeValue("ignore-truncated"));
        String s = conf.getAttributeValue("format");

        if ("lvar".equals(s)) varType = 1;
        else if ("llvar".equals(s)) varType = 2;
        else if ("lllvar".equals(s)) varType = 3;
        else if ("bcd-lvar".equals(s)) varType = 11;
        else if ("bcd-llvar".equals(s)) varType = 12;
        else if ("bcd-lllvar".equals(s)) varType = 13;
    }

    protected void encode(ByteBuffer buffer, byte[] bytes) {
        int l, dataLen;

        dataLen = bytes.length;

        if (varType != 0) {
            if (varType < 10) {
                l = dataLen;
                byte[] len = new byte[varType];
                // Writes dataLen as varType ASCII digits, most significant first; 12 under lllvar
                // gives '0','1','2'.
                for (int i = 0, j = varType - 1; i < varType; i++, j--) {
                    len[j] = (byte) ('0' + l % 10);
                    l /= 10;
                }
                for (int i = 0; i < varType; i++) {
                    buffer.put(len[i]);
                }
                for (int i = 0; i < dataLen; i++) {
                    buffer.put(bytes[i]);
                }
            } else {
                l = dataLen;
                int bcdLength = (varType - 9) / 2;
                byte[] len = new byte[bcdLength];
                // Prefix bytes hold the length in base 256, most significant first: 300 in two
                // bytes becomes 0x01 0x2C, while one byte keeps only 300 & 0xff.
                for (int i = 0, j = bcdLength - 1; i < bcdLength; i++, j--) {
                    len[j] = (byte)(l & 0xff);
                    l /= 256;
                }
                for (int i = 0; i < bcdLength; i++) {
                    buffer.put(len[i]);
                }

                for (int i = 0; i < dataLen; i++) {
                    buffer.put(bytes[i]);
                }
            }
        } else {
            // Writes no more than length bytes and always moves the position exactly length past
            // the start, so a shorter value leaves the remaining bytes of the slot as they were.
            int bytePos = buffer.position();
            for (int i = 0; i < dataLen && i < length; i++) {
                buffer.put(bytes[i]);
            }
            buffer.position(bytePos + length);
        }
    }

    /**
     * Returns null, with the position unchanged, when the prefix or the declared data is not fully
     * present; after the prefix has been read, the code rewinds to pos.
     */
    protected byte[] decode(ByteBuffer buffer) {
        int pos = buffer.position();
        if (varType == 0) {
            if (buffer.remaining() < length) {
                return null;
            } else {
                byte[] bytes = new byte[length];
                buffer.get(bytes);
                return bytes;
            }
        } else if (varType < 10) {
            int len = 0;
            byte[] bytes;
            if (buffer.remaining() < varType) return null;
            else {
                bytes = new byte[varType];
                buffer.get(bytes);
            }
            for (int i = 0; i < varType; i++) {
                // Each prefix character is read as an ASCII digit by subtracting 0x30.
                len = len * 10 + (bytes[i] - 0x30);
            }

            if (buffer.remaining() < len) {
                buffer.position(pos);
                return null;
            } else {
                bytes = new byte[len];
                buffer.get(bytes);
                return bytes;
            }
        } else {
            int len = 0;
            byte[] bytes;
            int bcdLength = (varType - 9) / 2;
            if (buffer.remaining() < bcdLength) return null;
            else {
                bytes = new byte[bcdLength];
                buffer.get(bytes);
            }

            for (int i = 0; i < bcdLength; i++) {
                // Makes each byte unsigned before shifting it in: 0x01 0x2C gives 1 * 256 + 44 =
                // 300.
                if (bytes[i] >= 0) {
                    len = len * 256 + bytes[i];
                } else {
                    len = len * 256 + (256 + bytes[i]);
                }
            }

            if (buffer.remaining() < len) {
                buffer.position(pos);
                return null;
            } else {
                bytes = new byte[len];
                buffer.get(bytes);
                return bytes;
            }
        }
    }

    /**
     * Reads like decode but keeps whatever data is present, up to the declared length, and the
     * finally block always restores the position; it returns null only when the prefix itself is
     * incomplete.
     */
    protected byte[] decodePeek(ByteBuffer buffer) {
        int pos = buffer.position();
        try {
            if (varType == 0) {
                byte[] bytes;
                bytes = new byte[Math.min(buffer.remaining(), length)];
                buffer.get(bytes);
                return bytes;
            } else if (varType < 10) {
                int len = 0;
                byte[] bytes;
                if (buffer.remaining() < varType) return null;
                else {
                    bytes = new byte[varType];
                    buffer.get(bytes);
                }
                for (int i = 0; i < varType; i++) {
                    len = len * 10 + (bytes[i] - 0x30);
                }

                bytes = new byte[Math.min(buffer.remaining(), len)];
                buffer.get(bytes);
                return bytes;
            } else {
                int len = 0;
                byte[] bytes;
                int bcdLength = (varType - 9) / 2;
                if (buffer.remaining() < bcdLength) return null;
                else {
                    bytes = new byte[bcdLength];
                    buffer.get(bytes);
                }

                for (int i = 0; i < bcdLength; i++) {
                    if (bytes[i] >= 0) {
                        len = len * 256 + bytes[i];
                    } else {
                        len = len * 256 + (256 + bytes[i]);
                    }
                }

                bytes = new byte[Math.min(buffer.remaining(), len)];
                buffer.get(bytes);
                return bytes;
            }
        } finally {
            buffer.position(pos);
        }
    }

    /**
     * Parses text values as hex digits rather than encoding them with a charset, so getBytes
     * throws on any character above 0x20 that is not a hex digit.
     */
    public void encode(ByteBuffer buffer, Map message) {
        byte[] b;
        Object data = message.get(getId());
        if (data == null) {
            b = new byte[0];
        } else if (data instanceof CString) {
            b = getBytes(((CString) data).getPlain());
        } else if (data instanceof String) {
            b = getBytes((String) data);
        } else if (data instanceof byte[]) {
            b = (byte[]) data;
        } else {
            b = getBytes(data.toString());
        }
        encode(buffer, b);
    }

    /**
     * Stores the bytes as spaced hex text, or null, and returns false whenever the strict decode
     * failed, even if decodePeek found partial data.
     */
    public boolean decode(Map message, ByteBuffer buffer) {
        byte[] b = decode(buffer);
        boolean result = b != null;
        if (b == null) b = decodePeek(buffer);

        message.put(getId(), b != null ? getString(b, 0, b.length) : null);
        return result;
    }

    /**
     * Parses hex text two characters per byte and skips any character at or below 0x20, so spaces
     * or line breaks may separate bytes; "0A 1f" gives 0x0A 0x1F. out is sized to the text length,
     * an upper bound, and is trimmed to bp at the end.
     */
    public static byte[] getBytes(String val) {
        byte[] out = new byte[val.length()];
        int bp = 0;
        int count = val.length();
        for (int i = 0; i < count; i++) {
            int ch = val.charAt(i);
            if (ch > 0x20) {
                if ((ch < 0x41 || ch > 0x46) && (ch < 0x61 || ch > 0x66) && (ch < 0x30 || ch > 0x39))
                    throw new RuntimeException("Invalid binary string '" + val + "'.");

                // Maps a-f and A-F to 10 through 15 and '0'-'9' to 0 through 9; this first digit
                // becomes the high nibble.
                int x = (ch >= 0x61 && ch <= 0x66 ? ch - 0x61 + 10 : ch >= 0x41 && ch <= 0x46 ? ch - 0x41 + 10 : ch - 0x30);
                x *= 16;
                // The second digit of a pair is read straight after the first, so whitespace may
                // not split a pair.
                ch = val.charAt(++i);

                if ((ch < 0x41 || ch > 0x46) && (ch < 0x61 || ch > 0x66) && (ch < 0x30 || ch > 0x39))
                    throw new RuntimeException("Invalid binary string '" + val + "'.");
	
                x += (ch >= 0x61 && ch <= 0x66 ? ch - 0x61 + 10 : ch >= 0x41 && ch <= 0x46 ? ch - 0x41 + 10 : ch - 0x30);
                    
                out[bp++] = (byte) x;
            }
        }
        byte[] result = new byte[bp];
        System.arraycopy(out, 0, result, 0, bp);
        return result;
    }

    /**
     * Parses like getBytes but writes into dest from offset onward, so dest must have room for
     * every parsed byte or an ArrayIndexOutOfBoundsException follows.
     */
    public static void toBytes(String val, byte[] dest, int offset, int length) {
        int bp = offset;
        int count = val.length();
        for (int i = 0; i < count; i++) {
            int ch = val.charAt(i);
            if (ch > 0x20) {
                if ((ch < 0x41 || ch > 0x46) && (ch < 0x61 || ch > 0x66) && (ch < 0x30 || ch > 0x39))
                    throw new RuntimeException("Invalid binary string '" + val + "'.");

                int x = (ch >= 0x61 && ch <= 0x66 ? ch - 0x61 + 10 : ch >= 0x41 && ch <= 0x46 ? ch - 0x41 + 10 : ch - 0x30);
	
                x *= 16;
                ch = val.charAt(++i);

                if ((ch < 0x41 || ch > 0x46) && (ch < 0x61 || ch > 0x66) && (ch < 0x30 || ch > 0x39))
                    throw new RuntimeException("Invalid binary string '" + val + "'.");
	
                x += (ch >= 0x61 && ch <= 0x66 ? ch - 0x61 + 10 : ch >= 0x41 && ch <= 0x46 ? ch - 0x41 + 10 : ch - 0x30);
                    
                dest[bp++] = (byte) x;
            }
        }
    }

    /**
     * Formats bytes from offset as uppercase hex pairs separated by single spaces; {0x0A, -1}
     * gives "0A FF".
     */
    public static String getString(byte[] b, int offset, int length) {
        StringBuffer sb = new StringBuffer();
        // A length of zero or less counts back from the array end, so with offset 0, length 0
        // covers all of b and -1 covers all but the last byte.
        for (int i = 0, count = (length > 0 ? length : b.length + length), p = offset; i < count; i++, p++) {
            if (i > 0) {
                sb.append(' ');
            }
            int d = b[p];
            if (d < 0) d += 256;

            int x = (d / 16) % 16;
            // Adding 0x37 to 10 through 15 gives 'A' to 'F', and adding 0x30 to 0 through 9 gives
            // '0' to '9'.
            sb.append((char) (x + (x > 9 ? 0x37 : 0x30)));

            x = d % 16;
            sb.append((char) (x + (x > 9 ? 0x37 : 0x30)));
        }
        return sb.toString();
    }

}
