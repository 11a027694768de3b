/*
 * Converts one message field between a Java String and bytes in a ByteBuffer. The field is either
 * a fixed-width padded block or a variable block preceded by an ASCII-digit or BCD length prefix.
 * init reads the layout from an XML element into fields that every encode and decode path then
 * reads. The Map-based encode looks the value up by getId, turns it into a String and writes it.
 * The Map-based decode first tries a full read and, if the buffer is short, falls back to
 * decodePeek for a partial value; a configured class's static create(String) can then wrap the
 * decoded string.
 */
package id.co.zenlabex.umg.codex;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;

import org.jdom.Element;

/**
 *
 * Decoded/encoded value is a String
 *
 * @see Codex
 */
public class StringCodex extends Codex {

    int start;
    /**
     * Width in bytes of a fixed field (varType 0). init parses it for every format, so the length
     * attribute must be present even for variable formats, or Integer.parseInt(null) throws
     * NumberFormatException.
     */
    int length;
    /**
     * 0 - constant length
     * 1..3 - ASCII length prefix digits (lvar, llvar, lllvar)
     * 11..13 - BCD length prefix (bcd-lvar, bcd-llvar, bcd-lllvar)
     */
    int varType;
    String format;
    String charset;

    /**
     * True exactly when a padding-mode attribute is present; only then does decoding strip padChar
     * from the side that padMode names.
     */
    boolean padding;
    /**
     * Only the first character of padding-char is used; a missing or empty attribute gives a
     * space.
     */
    char padChar;
    String padMode;
    /**
     * When non-null, every decoded string is passed to this class's create(String) through
     * secureClassCreate before it goes into the message.
     */
    Class secureClass;
    Method secureClassCreate;
    boolean ignoreTruncatedString;

    @Override
    public void init(Element conf) {
        id = conf.getAttributeValue("id");
        // DEFAULT_CHARSET comes from Codex and is used when no charset attribute is given.
        charset = conf.getAttributeValue("charset", DEFAULT_CHARSET);
        length = Integer.parseInt(conf.getAttributeValue("length"));
        {
            String padCharStr = conf.getAttributeValue("padding-char");
            padChar = (padCharStr == null || padCharStr.length() <= 0) ? ' ' : padCharStr.charAt(0);
        }
        padMode = conf.getAttributeValue("padding-mode");
        padding = padMode != null;

        ignoreTruncatedString = "true".equals(conf.getAttributeValue("ignore-truncated"));

        {
            String secureVal;
            secureVal = conf.getAttributeValue("secure");
            // "true" in any case selects CString; any other non-empty value except "false" is
            // taken as a fully qualified class name. If the class or its create(String) method
            // cannot be found, init fails with a RuntimeException.
            if ("true".equalsIgnoreCase(secureVal)) {
                try {
                    secureClass = CString.class;
                    // getDeclaredMethod only finds methods declared on this class itself, not
                    // inherited ones. decode later invokes it with a null target, so create must
                    // be static.
                    secureClassCreate = secureClass.getDeclaredMethod("create", String.class);
                } catch (Exception ex) {
                    throw new RuntimeException("Unable to load secure class '" + CString.class.getName() + "'. " + ex.getMessage(), ex);
                }
            } else if (secureVal != null && secureVal.length() > 0 && !"false".equalsIgnoreCase(secureVal)) {
                try {
                    secureClass = Class.forName(secureVal);
                    secureClassCreate = secureClass.getDeclaredMethod("create", String.class);
                } catch (Exception ex) {
                    throw new RuntimeException("Unable to load secure class '" + secureVal + "'. " + ex.getMessage(), ex);
                }
            }
        }

        format = conf.getAttributeValue("format");
        // A missing or unrecognised format falls through to varType 0, a fixed-length field. For
        // example, "llvar" gives 2 ASCII prefix digits and "bcd-lllvar" gives 13.
        if ("lvar".equals(format)) {
            varType = 1;
        } else if ("llvar".equals(format)) {
            varType = 2;
        } else if ("lllvar".equals(format)) {
            varType = 3;
        } else if ("bcd-lvar".equals(format)) {
            varType = 11;
        } else if ("bcd-llvar".equals(format)) {
            varType = 12;
        } else if ("bcd-lllvar".equals(format)) {
            varType = 13;
        } else {
            varType = 0;
        }

    } // public void init(Element conf) {

    /**
     * Writes data in the configured charset in the layout varType selects. Variable fields get a
     * length prefix counted in bytes, not characters.
     */
    protected void encode(ByteBuffer buffer, String data) {
        try {
            byte[] bytes = data.getBytes(charset);
            int byteLen = bytes.length;
            if (varType == 0) {
                // Left mode writes length - byteLen pad bytes, then the data. For length 5 and
                // "ab", i runs 4..2 for three pads, then copies bytes[0..1], giving "   ab". Data
                // longer than length skips the pads and keeps only its first length bytes.
                if ("left".equals(padMode)) {
                    int i, srcPos;
                    int lastIndex = byteLen - 1;
                    for (i = length - 1, srcPos = 0; i > lastIndex; i--) {
                        buffer.put((byte) padChar);
                    } // for (i = length - 1; i > lastIndex; i--) {
                    for (; i >= 0; i--, srcPos++) {
                        buffer.put(bytes[srcPos]);
                    }
                } else {
                    // Every other padMode, including none, copies at most length bytes and then
                    // fills with padChar. A fixed field is therefore always exactly length bytes,
                    // even when padding is false.
                    int i;
                    for (i = 0; i < byteLen && i < length; i++) {
                        buffer.put(bytes[i]);
                    } // for (int i = 0; i < byteLen && i < length; i++) {
                    if (length - byteLen > 0) {
                        for (; i < length; i++) {
                            buffer.put((byte) padChar);
                        }
                    } // if (length - byteLen > 0) {
                }
            } else if (varType < 10) {
                // ASCII digits length prefix
                int num = byteLen;
                // Digits fill from the rightmost position, so a byteLen of 37 with lllvar gives
                // "037". Only the low varType digits are written, so 1234 under llvar becomes
                // "34".
                byte[] byteVarLen = new byte[varType];
                for (int i = 0, j = varType - 1; i < varType; i++, j--) {
                    int digit = num % 10;
                    byteVarLen[j] = (byte) (digit + '0');
                    num /= 10;
                }
                for (int i = 0; i < varType; i++) {
                    buffer.put(byteVarLen[i]);
                }
                for (int i = 0; i < byteLen; i++) {
                    buffer.put(bytes[i]);
                }
            } else {
                // BCD length prefix, two digits per byte
                int num = byteLen;
                // Gives 1 byte for bcd-lvar (11) and for bcd-llvar (12), and 2 bytes for
                // bcd-lllvar (13).
                int varSize = (varType - 9) / 2;
                byte[] byteVarLen = new byte[varSize];
                // Packs two decimal digits per byte, with the lower digit in the low nibble,
                // filling from the last byte. For example, 123 in 2 bytes becomes 0x01 0x23.
                for (int i = 0, j = varSize - 1; i < varSize; i++, j--) {
                    int digit = num % 10;
                    num /= 10;
                    digit += (num % 10) * 0x10;
                    num /= 10;
                    byteVarLen[j] = (byte) digit;
                }
                for (int i = 0; i < varSize; i++) {
                    buffer.put(byteVarLen[i]);
                }
                for (int i = 0; i < byteLen; i++) {
                    buffer.put(bytes[i]);
                }
            }
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    } // protected void encode(ByteBuffer buffer, String data) {

    /**
     * Returns null when the buffer does not hold the whole field, leaving the position where it
     * was. Otherwise it returns the string and leaves the position just past the field.
     */
    protected String decode(ByteBuffer buffer) {
        try {
            int origPos = buffer.position();
            if (varType == 0) {
                // A short fixed field returns before reading anything, so nothing is consumed.
                if (buffer.remaining() < length) {
                    return null;
                }
                byte[] bytes = new byte[length];
                buffer.get(bytes);

                // Right mode drops trailing padChar bytes and left mode drops leading ones, so an
                // all-pad field yields "". An unknown mode throws here, whereas encode treats it
                // like right-fill.
                if (padding) {
                    if ("right".equals(padMode)) {
                        int i = bytes.length - 1;

                        for (; i >= 0 && bytes[i] == padChar; i--);
                        return new String(bytes, 0, i + 1, charset);
                    } else if ("left".equals(padMode)) {
                        int i = 0, len = bytes.length;
                        for (; i < len && bytes[i] == padChar; i++);
                        return new String(bytes, i, len - i, charset);
                    } else {
                        throw new RuntimeException("Padding mode '" + padMode + "' is not supported.");
                    }
                }
                return new String(bytes, charset);
            } else if (varType < 10) {
                int bytesLength = 0;
                // If even the prefix is incomplete, the method returns before reading, so the
                // position has not moved.
                if (buffer.remaining() < varType) {
                    return null;
                }
                byte[] byteVarLen = new byte[varType];
                buffer.get(byteVarLen);
                // Each prefix byte is read as an ASCII digit, most significant first: "012" gives
                // 12. Bytes that are not digits are not checked.
                for (int i = 0; i < varType; i++) {
                    bytesLength *= 10;
                    bytesLength += (byteVarLen[i] - '0');
                }
                if (buffer.remaining() < bytesLength) {
                    // Rewinds past the prefix that was already read, so a short body leaves the
                    // buffer untouched for the later decodePeek call.
                    buffer.position(origPos);
                    return null;
                }
                byte[] bytes = new byte[bytesLength];
                buffer.get(bytes);
                if (padding) {
                    if ("right".equals(padMode)) {
                        int i = bytes.length - 1;

                        for (; i >= 0 && bytes[i] == padChar; i--);
                        return new String(bytes, 0, i + 1, charset);
                    } else if ("left".equals(padMode)) {
                        int i = 0, len = bytes.length;
                        for (; i < len && bytes[i] == padChar; i++);
                        return new String(bytes, i, len - i, charset);
                    } else {
                        throw new RuntimeException("Padding mode '" + padMode + "' is not supported.");
                    }
                }
                return new String(bytes, charset);
            } else {
                int bytesLength = 0;
                int varSize = (varType - 9) / 2;

                // var. size
                if (buffer.remaining() < varSize) {
                    return null;
                }
                byte[] byteVarLen = new byte[varSize];
                buffer.get(byteVarLen);
                for (int i = 0; i < varSize; i++) {
                    // Java bytes are signed, so adding 0x100 maps them to 0..255 before the nibble
                    // arithmetic. For example, 0x99 is read as -103, becomes 153, and yields
                    // 9*10+9 = 99.
                    int val = byteVarLen[i];
                    if (val < 0) {
                        val += 0x100;
                    }
                    // Each byte contributes two decimal digits. Bytes 0x01 0x23 give 1, then 1*100
                    // + 23 = 123.
                    bytesLength *= 100;
                    bytesLength += ((val / 0x10) * 10 + val % 0x10);
                }

                if (log.isDebugEnabled()) {
                    log.debug("~~~~~~~~~~~~~~~~~~~~ LENGTH [" + id + "]  " + bytesLength);
                }

                if (buffer.remaining() < bytesLength) {
                    buffer.position(origPos);
                    return null;
                }
                byte[] bytes = new byte[bytesLength];
                buffer.get(bytes);
                if (padding) {
                    if ("right".equals(padMode)) {
                        int i = bytes.length - 1;

                        for (; i >= 0 && bytes[i] == padChar; i--);
                        return new String(bytes, 0, i + 1, charset);
                    } else if ("left".equals(padMode)) {
                        int i = 0, len = bytes.length;
                        for (; i < len && bytes[i] == padChar; i++);
                        return new String(bytes, i, len - i, charset);
                    } else {
                        throw new RuntimeException("Padding mode '" + padMode + "' is not supported.");
                    }
                }
                return new String(bytes, charset);
            }
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    } // protected String decode(ByteBuffer buffer) {

    /**
     * Reads a possibly truncated field: it takes min(remaining, declared) bytes and strips padding
     * the same way decode does. The finally block always restores the position, so the buffer is
     * unchanged afterwards. It still returns null when a variable field's prefix is incomplete.
     */
    protected String decodePeek(ByteBuffer buffer) {
        int origPos = buffer.position();
        try {
            if (varType == 0) {
                // A fixed field never yields null here. With no bytes remaining, an unpadded field
                // gives "".
                byte[] bytes = new byte[Math.min(buffer.remaining(), length)];

                buffer.get(bytes);
                if (padding) {
                    if ("right".equals(padMode)) {
                        int i = bytes.length - 1;

                        for (; i >= 0 && bytes[i] == padChar; i--);
                        return new String(bytes, 0, i + 1, charset);
                    } else if ("left".equals(padMode)) {
                        int i = 0, len = bytes.length;
                        for (; i < len && bytes[i] == padChar; i++);
                        return new String(bytes, i, len - i, charset);
                    } else {
                        throw new RuntimeException("Padding mode '" + padMode + "' is not supported.");
                    }
                }
                return new String(bytes, charset);
            } else if (varType < 10) {
                int bytesLength = 0;
                if (buffer.remaining() < varType) {
                    return null;
                }
                byte[] byteVarLen = new byte[varType];
                buffer.get(byteVarLen);
                for (int i = 0; i < varType; i++) {
                    bytesLength *= 10;
                    bytesLength += (byteVarLen[i] - '0');
                }
                // Here the declared length is capped by what remains: a prefix of "10" with 4
                // bytes left reads those 4 bytes.
                byte[] bytes = new byte[Math.min(buffer.remaining(), bytesLength)];
                buffer.get(bytes);
                if (padding) {
                    if ("right".equals(padMode)) {
                        int i = bytes.length - 1;

                        for (; i >= 0 && bytes[i] == padChar; i--);
                        return new String(bytes, 0, i + 1, charset);
                    } else if ("left".equals(padMode)) {
                        int i = 0, len = bytes.length;
                        for (; i < len && bytes[i] == padChar; i++);
                        return new String(bytes, i, len - i, charset);
                    } else {
                        throw new RuntimeException("Padding mode '" + padMode + "' is not supported.");
                    }
                }
                return new String(bytes, charset);
            } else {
                int bytesLength = 0;
                int varSize = (varType - 9) / 2;
                // var. size
                if (buffer.remaining() < varSize) {
                    return null;
                }
                byte[] byteVarLen = new byte[varSize];
                buffer.get(byteVarLen);
                for (int i = 0; i < varSize; i++) {
                    int val = byteVarLen[i];
                    if (val < 0) {
                        val += 0x100;
                    }
                    bytesLength *= 100;
                    bytesLength += ((val / 0x10) * 10 + val % 0x10);
                }
                byte[] bytes = new byte[Math.min(buffer.remaining(), bytesLength)];
                buffer.get(bytes);
                if (padding) {
                    if ("right".equals(padMode)) {
                        int i = bytes.length - 1;

                        for (; i >= 0 && bytes[i] == padChar; i--);
                        return new String(bytes, 0, i + 1, charset);
                    } else if ("left".equals(padMode)) {
                        int i = 0, len = bytes.length;
                        for (; i < len && bytes[i] == padChar; i++);
                        return new String(bytes, i, len - i, charset);
                    } else {
                        throw new RuntimeException("Padding mode '" + padMode + "' is not supported.");
                    }
                }
                return new String(bytes, charset);

            }
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        } finally {
            // Runs on every exit, including null returns and exceptions, so peeking never consumes
            // input.
            buffer.position(origPos);
        }
    }

    @Override
    public void encode(ByteBuffer buffer, Map message) {
        Object o = message.get(getId());
        String data;
        if (o == null) {
            data = "";
        } else if (o instanceof CString) {
            data = ((CString) o).getPlain();
        } else if (o instanceof String) {
            data = (String) o;
        } else {
            data = o.toString();
        }

        encode(buffer, data);
    }

    @Override
    public boolean decode(Map message, ByteBuffer buffer) {
        Object ret;
        String str = decode(buffer);
        boolean retVal = str != null;
        if (str == null) {
            str = decodePeek(buffer);
        }

        // Only a non-null string is wrapped; null is stored as it is.
        if (str != null && secureClass != null) {
            try {
                // The null target makes this a static call. Any reflective failure, including one
                // thrown inside create, is rethrown as a RuntimeException.
                ret = secureClassCreate.invoke(null, str);
            } catch (Exception ex) {
                throw new RuntimeException(ex.getMessage(), ex);
            }
        } else {
            ret = str;
        }

        message.put(getId(), ret);
        return retVal;
    } // public boolean decode(Map message, ByteBuffer buffer) {
} // public class StringCodex extends Codex {
