package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class PacketLengthTest {

    @Test
    public void lengthWithBaseBoundsTheDecode() throws Exception {
        String[] ids = {"plen-bcd", "plen-decimal", "plen-hex", "plen-hex2"};
        for (int i = 0; i < ids.length; i++) {
            Map message = new HashMap();
            message.put("name", "hello world");
            ByteBuffer buffer = ByteBuffer.allocate(100);
            Structures.get(ids[i]).encode(buffer, message);
            int end = buffer.position();
            buffer.put("NEXT".getBytes());
            buffer.flip();

            Map decoded = Structures.decode(ids[i], buffer);
            assertEquals(ids[i], end, buffer.position());
            assertEquals(ids[i], "hello world", decoded.get("name"));
        }
    }

    Map item(String code, int qty) {
        Map item = new HashMap();
        item.put("code", code);
        item.put("qty", new BigDecimal(qty));
        return item;
    }

    @Test
    public void loopRepeatsItsStructureForEachItem() throws Exception {
        List items = Arrays.asList(new Object[] {item("A1", 5), item("B2", 12)});
        Map message = new HashMap();
        message.put("items", items);
        ByteBuffer buffer = Structures.encode("loop", message);
        assertEquals("\u0000\u0012A1005B2012", Structures.text(buffer));

        assertEquals(items, Structures.decode("loop", buffer).get("items"));
    }
}
