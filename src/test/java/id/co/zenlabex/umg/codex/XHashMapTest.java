/*
 * Checks XHashMap's Java serialization and its toString. The round trip covers 200 plain entries,
 * a decimal, a date, a CString that must come back as a CString, and very long strings. A '!' key
 * holding a string survives, while one holding a Date is dropped. toString must list keys in
 * sorted order, leave out '!' keys, escape byte arrays and stop at a map that contains itself.
 */
package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class XHashMapTest {

    @Test
    public void serializationKeepsValuesAndDropsInternalObjects() throws Exception {
        Map source = new HashMap();
        for (int i = 0; i < 200; i++) {
            source.put("KEY_" + i, "VALUE " + i);
        }
        source.put("decimal", new BigDecimal("12.50"));
        source.put("secret", new CString("plain"));
        source.put("date", new Date(1700000000000L));
        source.put("!plain", "kept");
        source.put("!object", new Date());
        // These strings sit on either side of 65535 characters, the largest string
        // DataOutput.writeUTF can write, so a length limit of that kind would show here.
        source.put("long", new String(new char[40000]).replace('\0', 'x'));
        source.put("longer", new String(new char[70000]).replace('\0', 'y'));

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bout);
        out.writeObject(new XHashMap(source));
        out.close();
        Map read = (Map) new ObjectInputStream(new ByteArrayInputStream(bout.toByteArray())).readObject();

        assertEquals("plain", ((CString) read.remove("secret")).getPlain());
        source.remove("secret");
        assertFalse(read.containsKey("!object"));
        source.remove("!object");
        assertEquals(source, read);
    }

    @Test
    public void toStringIsSortedAndHidesInternalKeys() {
        XHashMap map = new XHashMap();
        map.put("b", new byte[] {'a', 1, '\\'});
        map.put("a", "x");
        map.put("!tx", "transaction");
        map.put("!direct!", "direct");
        // Each entry is on its own CRLF line, indented three spaces, with keys sorted. Byte arrays
        // are tagged; printable bytes stay as they are, byte 1 becomes \x01 and a backslash is
        // doubled. Both '!tx' and '!direct!' are left out.
        assertEquals("{\r\n   [a] = [x]\r\n   [b] = [[BYTE-ARRAY][a\\x01\\\\]]\r\n}", map.toString());

        map.put("self", map);
        map.put("self-again", map);
        // A map that holds itself prints a marker instead of recursing, and the second self entry
        // shows it too, so the check applies to each occurrence.
        assertTrue(map.toString().endsWith("[self-again] = [====== RECURSE =====]\r\n}"));
    }
}
