/*
 * Moves one message field between a Map and a ByteBuffer as raw bytes, either fixed width or
 * behind a length prefix. init sets varType from the format: 0 is fixed width, 1 to 3 is an ASCII
 * digit prefix of that many digits, and 11 to 13 is a packed BCD prefix. Every encode and decode
 * branch tests varType. The Map-level encode turns the stored value into bytes for the byte-level
 * encode. The Map-level decode tries a strict decode first and falls back to decodePeek for
 * partial data.
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jdom.Element;

public class BinaryCodex extends Codex {

    int start;
    int length;
    int varType;
    boolean ignoreTruncated;
    boolean clearZero;

    /**
     * A missing or unknown format leaves varType at 0, so the field is fixed width; length must be
     * present, because Integer.parseInt throws on null.
     */
    public void init(Element conf) {
        id = conf.getAttributeValue("id");
        length = Integer.parseInt(conf.getAttributeValue("length"));
        ignoreTruncated = "true".equals(conf.getAttributeValue("ignore-truncated"));
        clearZero = "true".equals(conf.getAttributeValue("clear-zero"));
        String s = conf.getAttributeValue("format");

        if ("lvar".equals(s)) varType = 1;
        else if ("llvar".equals(s)) varType = 2;
        else if ("lllvar".equals(s)) varType = 3;
        else if ("bcd-lvar".equals(s)) varType = 11;
        else if ("bcd-llvar".equals(s)) varType = 12;
        else if ("bcd-lllvar".equals(s)) varType = 13;
    }

    protected void encode(ByteBuffer buffer, byte[] bytes) {
        int l, p, dataLen;

        dataLen = bytes.length;

        if (varType != 0) {
            if (varType < 10) {
                p = 0;
                // With clearZero, leading zero bytes are skipped: p stops at the first nonzero
                // byte, and neither the prefix nor the copy counts the skipped bytes.
                if (clearZero) {
                    for (; p < dataLen; p++) {
                        if (bytes[p] != 0) break;
                    }
                }

                l = dataLen - p;
                byte[] len = new byte[varType];
                // Writes l as varType ASCII digits, most significant first, so 7 bytes under llvar
                // give '0','7'; any higher digits are lost.
                for (int i = 0, j = varType - 1; i < varType; i++, j--) {
                    len[j] = (byte) ('0' + l % 10);
                    l /= 10;
                }
                for (int i = 0; i < varType; i++) {
                    buffer.put(len[i]);
                }
                for (int i = p; i < dataLen; i++) {
                    buffer.put(bytes[i]);
                }
            } else {
                p = 0;
                if (clearZero) {
                    for (; p < dataLen; p++) {
                        if (bytes[p] != 0) break;
                    }
                }

                l = dataLen - p;
                // For a NumericBinaryCodex whose type is 3, the prefix counts digits, not bytes:
                // two per byte, or one less with clearZero when the first kept byte is below 0x10,
                // so 3 bytes starting 0x05 give 5.
                if (getClass().getName().endsWith(".NumericBinaryCodex") && ((NumericBinaryCodex) this).type == 3) {
                    if (bytes[p] < 0x10 && clearZero) {
                        l = l * 2 - 1;
                    } else {
                        l = l * 2;
                    }
                }
                // bcd-lvar and bcd-llvar use one prefix byte and bcd-lllvar uses two, each packing
                // two decimal digits with the high nibble first; 123 in two bytes becomes 0x01
                // 0x23.
                int bcdLength = (varType - 9) / 2;
                byte[] len = new byte[bcdLength];
                for (int i = 0, j = bcdLength - 1; i < bcdLength; i++, j--) {
                    int k = l % 10;
                    l /= 10;
                    k += 16 * (l % 10);
                    l /= 10;
                    len[j] = (byte) k;
                }
                for (int i = 0; i < bcdLength; i++) {
                    buffer.put(len[i]);
                }

                for (int i = p; i < dataLen; i++) {
                    buffer.put(bytes[i]);
                }
            }
        } else {
            // Copies at most length bytes, then moves the position to exactly length past the
            // start, so short data leaves the rest of the slot untouched and long data is cut.
            int bytePos = buffer.position();
            for (int i = 0; i < dataLen && i < length; i++) {
                buffer.put(bytes[i]);
            }
            buffer.position(bytePos + length);
        }
    }

    /**
     * Returns null, with the position unchanged, when the prefix or the full data is missing; the
     * second check rewinds to pos because the prefix was already read.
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
                int val = bytes[i];
                if (val < 0) val += 256;
                // Makes each byte unsigned, then unpacks two decimal digits from it: 0x23 is 35,
                // which gives 2 * 10 + 3 = 23.
                len = len * 100 + (val / 16) * 10 + (val & 0xf);
            }
            
            if (getClass().getName().endsWith(".NumericBinaryCodex") && ((NumericBinaryCodex) this).type==3) {
                // Turns a digit count back into bytes, rounding up, so 5 digits need 3 bytes.
                len = (len + 1) / 2;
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
     * Takes whatever data is present up to the declared size, and the finally block always
     * restores the position; it returns null only for an incomplete prefix and skips the
     * NumericBinaryCodex digit count.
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
                    int val = bytes[i];
                    if (val < 0) val += 256;
                    len = len * 100 + (val / 16) * 10 + (val & 0xf);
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
     * A missing value encodes as an empty array, and Strings use String.getBytes with the platform
     * default charset.
     */
    public void encode(ByteBuffer buffer, Map message) {
        byte[] b;
        Object data = message.get(getId());

        if (data == null) {
            b = new byte[0];
        } else if (data instanceof CString) {
            b = ((CString) data).getPlain().getBytes();
        } else if (data instanceof String) {
            b = ((String) data).getBytes();
        } else if (data instanceof byte[]) {
            b = (byte[]) data;
        } else {
            b = data.toString().getBytes();
        }

        encode(buffer, b);
    }

    /**
     * Returns false when the strict decode fails, but still stores the partial bytes from
     * decodePeek, or null, under the id, leaving the position unchanged.
     */
    public boolean decode(Map message, ByteBuffer buffer) {
        byte[] b = decode(buffer);
        boolean result = b != null;
        if (b == null) b = decodePeek(buffer);

        message.put(getId(), b);
        return result;
    }

}
