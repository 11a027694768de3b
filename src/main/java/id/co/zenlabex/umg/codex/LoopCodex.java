/*
 * Handles a repeating group whose fields are defined by a named structure elsewhere in the same
 * XML document. init parses that structure into a codex array. encode writes each map from the
 * list stored under this codex's id through every field codec in order. decode reads records until
 * the buffer reaches the current message's end, which it computes from the MessageCodex context,
 * and then stores them as a list under id. Any field that returns false aborts decoding and leaves
 * the message map untouched.
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jdom.Element;
import org.jdom.xpath.XPath;

public class LoopCodex extends Codex {
    String structure;
    Element structMapElement;
    Codex[] codex;

    public void init(Element conf) {
        id = conf.getAttributeValue("id");
        structure = conf.getAttributeValue("structure");

        try {
            // The structure id is placed into an absolute XPath; if nothing matches, parseStruct
            // fails and init rethrows the error as a RuntimeException.
            structMapElement = (Element) XPath.selectSingleNode(conf,
                    "/*/structure-list/structure[@id = '" + structure + "']");

            codex = parseStruct(structMapElement);
        } catch (Exception ex) {

            throw new RuntimeException(ex.getMessage(), ex);
        }
    }

    public void encode(ByteBuffer buffer, Map message) {
        List items = (List) message.get(id);
        // An absent list writes nothing, so no count or marker is emitted for the group.
        if (null == items) {
            return;
        }

        for (Iterator it = items.iterator(); it.hasNext(); ) {
            Map msg = (Map) it.next();

            for (int i = 0, count = codex.length; i < count; i++) {
                try {
                    codex[i].encode(buffer, msg);
                } catch (Exception ex) {
                    throw new RuntimeException("INVALID IN " + i + "   " + codex[i].getId() + "  " + codex[i].getClass().getName() + "  " + ex.getMessage(), ex);
                }
            }
        }
    }

    public boolean decode(Map message, ByteBuffer buffer) {
        // Without a known message length the end of the loop cannot be found, so decoding fails
        // before any bytes are consumed.
        if (null == MessageCodex.getContext().get("MessageCodex.length")) {
            log.info("IN HERE " + buffer.position() + "   " + buffer.limit() + "   " + MessageCodex.getContext());
            return false;
        }

        int start = ((Integer) MessageCodex.getContext().get("MessageCodex.start")).intValue();
        // end is an absolute buffer position: start 10 and length 50 give end 60, and records are
        // read while position < 60. Each record is read whole even if it passes end.
        int end = start + ((Integer) MessageCodex.getContext().get("MessageCodex.length")).intValue();
        List data = new LinkedList();

        boolean proceed = true;

        log.info("CURRENT BUFFER " + buffer.position() + "   " + buffer.limit() + "    " + start + "   " + end);

        // If the position is already at or past end, an empty list is stored and true is returned.
        while (proceed && buffer.position() < end) {
            log.info("CURRENT BUFFER LOOP " + buffer.position() + "   " + buffer.limit() + "    " + start + "   " + end);

            Map msg = new HashMap();

            for (int i = 0, count = codex.length; proceed && i < count; i++) {
                try {

                    proceed = codex[i].decode(msg, buffer);
                    log.info("IN HERE " + i + "  " + codex[i].id + "  >>> " + proceed);
                } catch (Exception e) {
                    throw new RuntimeException("Invalid decoding [" + codex[i].id + "]", e);
                }
            }

            // A record cut short by a false field is dropped rather than added partly filled.
            if (proceed) {
                data.add(msg);
            }
        }

        if (proceed) {
            message.put(id, data);

            return true;
        }

        log.info("IN HERE " + buffer.position() + "   " + buffer.limit() + "   " + MessageCodex.getContext());

        // On failure the buffer position stays wherever the failing field left it.
        return false;
    }

    Logger log = Logger.getLogger(getClass());
}
