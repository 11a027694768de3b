/*
 * Base type for field codecs that write values from a message map into a ByteBuffer and read them
 * back into a map. parseStruct turns a structure element's field children into an array of
 * configured codex instances. It resolves each field's type through a static id-to-class map, read
 * once from the document's codex-map, and falls back to treating the type as a class name. Each
 * instance receives the structure's offset before init runs, and the finished array is recorded in
 * structData. getId names codecs that have no id from a counter held in the MessageCodex context.
 */
package id.co.zenlabex.umg.codex;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public abstract class Codex {
    public abstract void init(Element conf);

    public String getId() {
        // With no configured id, each call takes the shared "MessageCodex.filler" counter and
        // increments it, so repeated calls give different names: a counter of 3 yields "filler_3"
        // and leaves 4. The counter must already be an Integer in the context; if it is absent,
        // intValue throws a NullPointerException.
        if (id == null) {
            Integer filler = (Integer) MessageCodex.getContext().get("MessageCodex.filler");
            MessageCodex.getContext().put("MessageCodex.filler", new Integer(filler.intValue() + 1));
            return "filler_" + filler;
        }
        return id;
    }

    public int getStructureOffset() {
        return structOffset;
    }

    public abstract void encode(ByteBuffer buffer, Map message);

    public void encode2(ByteBuffer buffer, Map message) {
    }

    public abstract boolean decode(Map message, ByteBuffer buffer);

    public static synchronized Codex[] parseStruct(Element struct) throws Exception {
        // The class map is filled only on the first call, from that call's document; every later
        // structure reuses it. Synchronization keeps two threads from building it at once.
        if (codexMap == null) {
            codexMap = new HashMap();
            Iterator itr = XPath.selectNodes(struct, "/*/codex-map/codex").iterator();
            while (itr.hasNext()) {
                Element n = (Element) itr.next();
                try {
                    codexMap.put(n.getAttributeValue("id"), Class.forName(n.getAttributeValue("class")));
                } catch (Exception ex) {
                    throw new Exception("Codex with id '" + n.getAttributeValue("id") + "' and class '" + n.getAttributeValue("class") + "' error " + ex.getMessage(), ex);
                }
            }
        }

        // A missing offset attribute means 0, and all fields of this structure share the same
        // value.
        int structOffset = Integer.parseInt(struct.getAttributeValue("offset", "0"));
        List list = XPath.selectNodes(struct, "field");
        Iterator itr = list.iterator();
        Codex[] codex = new Codex[list.size()];
        int i = 0;

        Element f;
        Class c;
        String type;

        while (itr.hasNext()) {
            f = (Element) itr.next();

            type = f.getAttributeValue("type");
            c = (Class) codexMap.get(type);

            if (c != null) {
                codex[i] = (Codex) c.newInstance();
                // The offset is assigned before init so that init can already see it.
                codex[i].structOffset = structOffset;
                codex[i].init(f);
            } else {
                try {
                    // An unmapped type must be a fully qualified Codex class with a no-arg
                    // constructor; any failure here is reported only as an unsupported type.
                    codex[i] = (Codex) Class.forName(type).newInstance();
                    codex[i].structOffset = structOffset;
                    codex[i].init(f);
                } catch (Exception ex) {
                    throw new RuntimeException("Type '" + type + "' is not supported.");
                }
            }
            i++;
        }
        // Entries are keyed by element identity, so parsing the same element again replaces its
        // earlier array.
        structData.put(struct, codex);
        return codex;
    }
    /**
     * Logger
     */
    protected Logger log = Logger.getLogger(getClass());
    /**
     * Map containing all available codex
     */

    protected static Map codexMap;
    /**
     * Offset position of codex  within one structure
     */
    protected int structOffset = 0;
    /**
     * Codex id
     */
    protected String id;
    protected final static BigDecimal BIG_DECIMAL_0 = BigDecimal.valueOf(0);
    protected final static BigDecimal BIG_DECIMAL_1 = BigDecimal.valueOf(1);
    protected final static long CONVERT_BIG_DECIMAL_PART = 65536;
    protected final static BigDecimal BIG_DECIMAL_PART = BigDecimal.valueOf(CONVERT_BIG_DECIMAL_PART);
    protected final static BigDecimal BIG_DECIMAL_MAX_LONG = BigDecimal.valueOf(Long.MAX_VALUE);
    protected final static BigDecimal BIG_DECIMAL_MIN_LONG = BigDecimal.valueOf(Long.MIN_VALUE);

    static Map structData = new IdentityHashMap();
    public static String DEFAULT_CHARSET = "ascii";
}
