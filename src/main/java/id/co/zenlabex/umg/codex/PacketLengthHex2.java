/*
 * Uses the same reserve-then-patch length field as the other packet length codecs, but splits the
 * binary value into two-byte pairs. The pairs run from most to least significant, while the two
 * bytes inside each pair are stored low byte first. encode2 writes and decode reads this layout,
 * and decode publishes the length less base under "MessageCodex.length".
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jdom.Element;

public class PacketLengthHex2 extends Codex {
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
		int pos = ((Integer) ctx.get(getClass().getName() + ":POS")).intValue();
		int plen = buffer.position() - pos + base;
		byte[] b = buffer.array();
		// binary length with the bytes of each 2-byte pair swapped
		for (int i = 0, ppos = pos + length - 1; i < length; i += 2, ppos -= 2) {
			// Example with length 2 and plen 300: byte pos gets 0x2C and byte pos+1 gets 0x01;
			// with length 4, the pair before them would hold 0x00 0x00.
			b[ppos - 1] = (byte) (plen & 0x0ff);
			plen /= 256;
			b[ppos] = (byte) (plen & 0x0ff);
			plen /= 256;
		}
	}

	@Override
	public boolean decode(Map message, ByteBuffer buffer) {
		if (buffer.remaining() > length) {
			int len = 0;
			byte[] b = buffer.array();
			for (int i = 0, bp = buffer.position(); i < length; i += 2, bp += 2) {
				// The second byte of each pair is the more significant one, so 0x2C 0x01 decodes
				// to 1*256+44 = 300.
				int bi = b[bp + 1];
				if (bi < 0)
					bi += 256;
				len = (len * 256) + bi;
				bi = b[bp];
				if (bi < 0)
					bi += 256;
				len = (len * 256) + bi;
			}
			message.put(getId(), new Integer(len));
			MessageCodex.getContext().put("MessageCodex.length", new Integer(len - base));
			buffer.position(buffer.position() + length);
			return true;
		} else
			return false;
	}
}
