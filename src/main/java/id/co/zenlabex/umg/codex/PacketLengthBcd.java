/*
 * Writes and reads a packet length as packed BCD in a fixed number of bytes. encode only records
 * the field's start in the MessageCodex context and skips over it. encode2 runs once the rest of
 * the packet is in the buffer and fills in the byte count from that start, plus base. decode
 * publishes the length less base under "MessageCodex.length".
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jdom.Element;

public class PacketLengthBcd extends Codex {
	int start, length, base;

	@Override
	public void init(Element conf) {
		id = conf.getAttributeValue("id");
		base = Integer.parseInt(conf.getAttributeValue("base", "0"));
		length = Integer.parseInt(conf.getAttributeValue("length"));
	}

	@Override
	public void encode(ByteBuffer buffer, Map message) {
		// reserve space; the actual length is written in encode2
		Map ctx = MessageCodex.getContext();
		ctx.put(getClass().getName() + ":POS", new Integer(buffer.position()));
		buffer.position(buffer.position() + length);
	}

	@Override
	public void encode2(ByteBuffer buffer, Map message) {
		Map ctx = MessageCodex.getContext();
		// This lookup needs encode to have stored the position in the same context first;
		// otherwise it is null and unboxing fails.
		int pos = ((Integer) ctx.get(getClass().getName() + ":POS")).intValue();
		int plen = buffer.position() - pos + base;
		byte[] b = buffer.array();
		// two BCD digits per byte, most significant byte first
		for (int i = 0, ppos = pos + length - 1; i < length; i++, ppos--) {
			// Example with length 2 and plen 123: the last byte becomes 0x23, plen drops to 1, and
			// the first byte becomes 0x01; digits beyond the field's capacity are dropped.
			b[ppos] = (byte) ((plen % 10) + (((plen / 10) % 10) * 16));
			plen /= 100;
		}
	}

	@Override
	public boolean decode(Map message, ByteBuffer buffer) {
		// More than length bytes must remain, so a length field with nothing after it is not
		// decoded.
		if (buffer.remaining() > length) {
			int len = 0;
			byte[] b = buffer.array();
			for (int i = 0, bp = buffer.position(); i < length; i++, bp++) {
				int bi = b[bp];
				if (bi < 0)
					bi += 256;
				len = (len * 100) + ((bi / 16) * 10) + (bi & 0x0f);
			}
			message.put(getId(), new Integer(len));
			MessageCodex.getContext().put("MessageCodex.length", new Integer(len - base));
			buffer.position(buffer.position() + length);
			return true;
		} else
			return false;
	}
}
