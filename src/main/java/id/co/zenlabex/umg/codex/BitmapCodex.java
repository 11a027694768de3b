/*
 * Encodes and decodes a message section in which a bitmap marks which numbered fields are present,
 * and each present field is handled by its own Codex. init builds one codex per field from the
 * configuration's structure element, keyed by the field's bit attribute. encode writes the bitmap,
 * either as raw bytes or as uppercase hex characters, and then writes each present field in
 * ascending field order. When any field lies beyond the first bitmap segment, bit 0 is set and a
 * second segment is written. decode does the reverse in resumable states, keeping its progress in
 * a context map so that a call that runs short of input can return false and continue later.
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class BitmapCodex extends Codex {
    /**
     * Characters in one hex bitmap segment, at four bits per character; for length 64 this is 16.
     */
    int hexLength;
    /**
     * Bytes in one binary bitmap segment; for length 64 this is 8.
     */
    int binaryLength;
    /**
     * Bits in one bitmap segment, taken from the length attribute; a secondary segment doubles the
     * total.
     */
    int length;
    boolean binary;
    String structure;
    Element structMapElement;
    /**
     * Field codexes indexed by 1-based field number, so bit attribute 2 is stored at codexes[2]
     * and matches 0-based bitmap bit 1; the array holds field numbers up to twice length.
     */
    Codex[] codexes;

    public void init(Element conf) {
        id = conf.getAttributeValue("id");
        length = Integer.parseInt(conf.getAttributeValue("length"));
        hexLength = length / 4;
        binaryLength = length / 8;
        codexes = new Codex[(length * 2) + 1];
        structure = conf.getAttributeValue("structure");
        binary = "binary".equalsIgnoreCase(conf.getAttributeValue("format"));

        try {
            // The map from type alias to Class is built only while codexMap is still null, so
            // later inits reuse it.
            if (codexMap == null) {
                codexMap = new HashMap();
                Iterator itr = XPath.selectNodes(conf, "/*/codex-map/codex").iterator();
                while (itr.hasNext()) {
                    Element n = (Element) itr.next();
                    codexMap.put(n.getAttributeValue("id"), Class.forName(n.getAttributeValue("class")));
                }
            }

            // The structure is looked up by id from the document root of conf, so conf must belong
            // to a document that contains a structure-list.
            structMapElement = (Element) XPath.selectSingleNode(conf, "/*/structure-list/structure[@id = '" + structure + "']");

            Iterator itr = XPath.selectNodes(structMapElement, "field[@bit]").iterator();
            Element f;
            Class c;
            String type;
            Codex codex;
            int bit;
            while (itr.hasNext()) {
                f = (Element) itr.next();
                bit = Integer.parseInt(f.getAttributeValue("bit"));

                type = f.getAttributeValue("type");
                // A type is first tried as an alias from the codex map; otherwise it must be a
                // fully qualified Codex class name with a no-argument constructor. Any failure in
                // loading or init is reported as an unsupported type.
                c = (Class) codexMap.get(type);
                if (c != null) {
                    codex = (Codex) c.newInstance();
                    codex.init(f);
                } else {
                    try {
                        codex = (Codex) Class.forName(type).newInstance();
                        codex.init(f);
                    } catch (Exception ex) {
                        throw new RuntimeException("Type '" + type + "' is not supported.");
                    }
                }
                // A later field with the same bit replaces an earlier one.
                codexes[bit] = codex;
            }
        } catch (Exception ex) {
            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public void encode(ByteBuffer buffer, Map message) {
        BitSet bitmap = new BitSet();
        int codexCount = codexes.length;
        Codex c;
        for (int i = 0; i < codexCount; i++) {
            c = codexes[i];
            if (c != null) {
                if (message.containsKey(c.getId())) {
                    // Slot i maps to bitmap bit i-1, so field 2 sets bit 1, and bit 0 stays free
                    // for the secondary-bitmap flag.
                    bitmap.set(i - 1, true);
                }
            }
        }

        byte[] bytes;
        if (binary) {
            // length() is one past the highest set bit, so any field numbered above length
            // triggers the flag and a double-size bitmap; with length 64, field 70 sets bit 69 and
            // length() is 70.
            if (bitmap.length() > length) {
                bitmap.set(0, true);
                bytes = new byte[binaryLength * 2];
            } else {
                bytes = new byte[binaryLength];
            }

            int bit = 0;
            int value;
            int b;
            int byteCount = bytes.length;
            for (int i = 0; i < byteCount; i++) {
                value = 0;

                // Bits are packed most significant first, so bits 1 and 2 set in the first byte
                // give 0x60.
                b = 128;
                while (b > 0) {
                    value = value | (bitmap.get(bit) ? b : 0);
                    b = b >> 1;
                    bit++;
                }
                bytes[i] = (byte) value;
            }
            int count = bytes.length;
            for (int k = 0; k < count; k++) {
                buffer.put(bytes[k]);
            }
        } else {
            if (bitmap.length() > length) {
                bitmap.set(0, true);
                bytes = new byte[hexLength * 2];
            } else {
                bytes = new byte[hexLength];
            }

            int bit = 0;
            int value;
            int b;
            int byteCount = bytes.length;
            for (int i = 0; i < byteCount; i++) {
                value = 0;

                b = 8;
                while (b > 0) {
                    value = value | (bitmap.get(bit) ? b : 0);
                    b = b >> 1;
                    bit++;
                }
                // Each nibble becomes one uppercase hex character, so the bits 0110 produce '6'
                // and 1100 produces 'C'.
                if (value >= 10) {
                    bytes[i] = (byte) ('A' + (value - 10));
                } else {
                    bytes[i] = (byte) ('0' + value);
                }
            }
            int count = bytes.length;
            for (int k = 0; k < count; k++) {
                buffer.put(bytes[k]);
            }
        }

        Codex codex;
        // size() is the BitSet's allocated capacity, not its highest set bit; bits past the data
        // read as false, so the extra iterations write nothing.
        int bitCount = bitmap.size();
        // Starting at 1 skips the secondary-bitmap flag, and bit n is written by codexes[n + 1],
        // which gives ascending field order.
        for (int bit = 1; bit < bitCount; bit++) {
            if (bitmap.get(bit)) {
                codex = codexes[bit + 1];
                if (codex == null) {
                    throw new RuntimeException("Bitmap with bit '" + (bit + 1) + "' does not exists.");
                }
                // The starting position is kept so that a failing field's error reports where its
                // output began.
                int position = buffer.position();
                try {
                    codex.encode(buffer, message);
                } catch (Exception e) {
                    throw new RuntimeException("INVALID IN " + bit + "  " + position + "   " + codex.getId() + "  " + codex.getClass().getName() + "  " + e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Returns true once every flagged field has been decoded, and false when the buffer runs
     * short. A later call resumes from the saved state, bitmap and index, without re-reading the
     * bitmap or the fields already finished.
     */
    public boolean decode(Map message, ByteBuffer buffer) {
        byte[] bytes;

        int state;
        int index;
        BitSet bitmap;

        // Progress is kept in the map returned by MessageCodex.getContext() under a fixed key; an
        // absent entry starts a fresh decode at state 0 and bit index 1.
        Map ctx = (Map) MessageCodex.getContext().get("BitmapCodex.decode");
        if (ctx == null) {
            MessageCodex.getContext().put("BitmapCodex.decode", ctx = new HashMap());

            ctx.put("state", new Integer(state = 0));
            ctx.put("start-pos", new Integer(buffer.position()));
            ctx.put("index", new Integer(index = 1));
            ctx.put("bitmap", bitmap = new BitSet());
        } else {
            state = ((Integer) ctx.get("state")).intValue();
            bitmap = (BitSet) ctx.get("bitmap");
            index = ((Integer) ctx.get("index")).intValue();
        }

        // State 0 reads the primary bitmap, state 1 the secondary one, and state 2 the fields;
        // within one call each state falls through to the next while input allows.
        if (state == 0) {
            if (binary) {
                // The length check comes before any get, so a short buffer is left untouched and
                // this state is retried on the next call.
                if (buffer.remaining() < binaryLength) {
                    return false;
                }
                bytes = new byte[binaryLength];
                buffer.get(bytes);

                int current = bytes[0];
                int bit = 0;
                int mask = 128;
                int byteIndex = 0;
                int byteCount = bytes.length;
                while (byteIndex < byteCount) {
                    bitmap.set(bit, (current & mask) > 0);
                    if (mask == 1) {
                        mask = 128;
                        if (++byteIndex < byteCount) {
                            current = bytes[byteIndex];
                        } else {
                            current = 0;
                        }
                    } else {
                        mask = mask >> 1;
                    }
                    bit++;
                }
            } else {
                if (buffer.remaining() < hexLength) {
                    return false;
                }
                bytes = new byte[hexLength];
                buffer.get(bytes);

                // Each pair of hex characters forms one byte, high digit first: "6" and "0" give
                // 0x60, which sets bits 1 and 2. Digits at or above 'A' count from 10.
                int current = (bytes[0] >= 'A' ? (bytes[0] - 'A') + 10 : bytes[0] - '0') * 16 + (bytes[1] >= 'A' ? (bytes[1] - 'A') + 10 : bytes[1] - '0');
                int bit = 0;
                int mask = 128;
                int byteIndex = 0;
                int byteCount = bytes.length;
                while (byteIndex < byteCount) {
                    bitmap.set(bit, (current & mask) > 0);
                    if (mask == 1) {
                        mask = 128;
                        // byteIndex counts characters, so it steps by two per decoded byte, and a
                        // segment of hexLength characters yields length bits.
                        byteIndex += 2;
                        if ((byteIndex + 1) < byteCount) {
                            current = (bytes[byteIndex] >= 'A' ? (bytes[byteIndex] - 'A') + 10 : bytes[byteIndex] - '0') * 16 + (bytes[byteIndex + 1] >= 'A' ? (bytes[byteIndex + 1] - 'A') + 10 : bytes[byteIndex + 1] - '0');
                        } else {
                            current = 0;
                        }
                    } else {
                        mask = mask >> 1;
                    }
                    bit++;
                }
            }
            // Bit 0 set in the primary segment means a secondary segment follows.
            if (bitmap.get(0)) {
                state = 1;
            } else {
                state = 2;
            }
            ctx.put("state", new Integer(state));
        }

        if (state == 1) {
            if (binary) {
                if (buffer.remaining() < binaryLength) {
                    return false;
                }
                bytes = new byte[binaryLength];
                buffer.get(bytes);

                // The secondary segment fills bits from length onward, so with length 64 its first
                // bit is bit 64, which is field 65.
                int bit = length;
                int mask = 128;
                int byteIndex = 0;
                int byteCount = bytes.length;
                int current = bytes[0];
                while (byteIndex < byteCount) {
                    bitmap.set(bit, (current & mask) > 0);
                    if (mask == 1) {
                        mask = 128;
                        if (++byteIndex < byteCount) {
                            current = bytes[byteIndex];
                        } else {
                            current = 0;
                        }
                    } else {
                        mask = mask >> 1;
                    }
                    bit++;
                }
            } else {
                if (buffer.remaining() < hexLength) {
                    return false;
                }
                bytes = new byte[hexLength];
                buffer.get(bytes);

                int current = (bytes[0] >= 'A' ? (bytes[0] - 'A') + 10 : bytes[0] - '0') * 16 + (bytes[1] >= 'A' ? (bytes[1] - 'A') + 10 : bytes[1] - '0');
                int bit = length;
                int mask = 128;
                int byteIndex = 0;
                int byteCount = bytes.length;
                while (byteIndex < byteCount) {
                    bitmap.set(bit, (current & mask) > 0);
                    if (mask == 1) {
                        mask = 128;
                        byteIndex += 2;
                        if ((byteIndex + 1) < byteCount) {
                            current = (bytes[byteIndex] >= 'A' ? (bytes[byteIndex] - 'A') + 10 : bytes[byteIndex] - '0') * 16 + (bytes[byteIndex + 1] >= 'A' ? (bytes[byteIndex + 1] - 'A') + 10 : bytes[byteIndex + 1] - '0');
                        } else {
                            current = 0;
                        }
                    } else {
                        mask = mask >> 1;
                    }
                    bit++;
                }
            }
            state = 2;
            ctx.put("state", new Integer(2));
        }
        if (state == 2) {
            boolean proceed = true;

            // Debug output lists the set field numbers and, for each field, the raw bytes it
            // consumed, read from the buffer's backing array.
            if (log.isDebugEnabled()) {
                log.debug("BITMAP:");
                for (int i = 1, bitLength = bitmap.length(); i < bitLength; i++) {
                    if (bitmap.get(i)) {
                        log.debug("    [" + (codexes[i + 1] != null ? codexes[i + 1].id : "-") + "] " + "  [" + (i + 1) + "]");
                    }
                }
            }
            Codex codex;
            for (int i = 0, bitLength = bitmap.length(); proceed && i < bitLength; i++) {
                // index is the next bit position still to examine; positions below it were handled
                // in an earlier call and are skipped. Since index starts at 1, the
                // secondary-bitmap flag is also skipped.
                if (index > i) {
                    continue;
                }
                if (bitmap.get(i)) {
                    // A set bit with no configured field stops decoding, since no codex exists to
                    // consume its data.
                    if (codexes[i + 1] == null) {
                        throw new RuntimeException("Bitmap with bit '" + (i + 1) + "' does not exists.");
                    }
                    int pos = buffer.position();
                    try {
                        codex = codexes[i + 1];
                        // A false result means the field could not finish with the input present.
                        // proceed then ends the loop, and index stays on this bit so the same
                        // field is decoded again on the next call.
                        proceed = codex.decode(message, buffer);
                        if (log.isDebugEnabled()) {
                            log.debug("BIT [" + codexes[i + 1].id + "]" + "   [" + (i + 1) + "] ---" + proceed + "---  " + "pos:" + pos + "  [" + new String(buffer.array(), pos, buffer.position() - pos) + "] [" + message.get(codexes[i + 1].id) + "]");
                        }

                    } catch (Exception e) {
                        throw new RuntimeException("Invalid BitMap decoding [" + codexes[i + 1].id + "] [" + (i + 1) + "] [" + pos + "]", e);
                    }
                }
                // index advances past every completed position, set or not, so it points to the
                // next position to examine.
                if (proceed) {
                    index++;
                }
            }

            if (proceed) {
                return true;
            }
            // Only an unfinished decode stores index back; the bitmap and state are already held
            // in the context.
            ctx.put("index", new Integer(index));
        }

        return false;
    }
}
