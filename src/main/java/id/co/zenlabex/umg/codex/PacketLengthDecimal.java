/*
 * Writes and reads a fixed-width decimal text field holding a packet length. Encoding takes two
 * passes: encode records where the field starts in the shared context and skips its width, and
 * encode2, run once the rest is written, fills the digits in at that spot. decode parses the
 * digits, subtracts base, and stores the result in the message and the context.
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.Map;

import org.jdom.Element;

public class PacketLengthDecimal extends Codex {
	int start, length, base;
	String charset;

	@Override
	public void init(Element conf) {
		id = conf.getAttributeValue("id");
		base = Integer.parseInt(conf.getAttributeValue("base", "0"));
		length = Integer.parseInt(conf.getAttributeValue("length"));
		charset = conf.getAttributeValue("charset", "ascii");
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
		try {
			Map ctx = MessageCodex.getContext();
			int pos = ((Integer) ctx.get(getClass().getName() + ":POS")).intValue();
			// The count runs from the field's own start, so the field is included; e.g. pos 0,
			// position 20, base 0 gives 20, written as "0020" for length 4.
			int plen = buffer.position() - pos + base;
			// zero-pad, then take the rightmost 'length' digits
			String splen = "0000000000000000000000000000000" + plen;
			while (splen.length() < length)
				splen = "0000000000000000000000000000000" + splen;
			byte[] bplen = splen.getBytes(charset);
			// Only the rightmost length bytes are copied, so a value with more digits than length
			// loses its leading digits.
			System.arraycopy(bplen, bplen.length - length, buffer.array(), pos, length);
		} catch (Exception ex) {
			throw new RuntimeException("Codex [" + id + "] " + ex.getMessage(), ex);
		}
	}

	@Override
	public boolean decode(Map message, ByteBuffer buffer) {
		if (buffer.remaining() > length) {
			try {
				String str = new String(buffer.array(), buffer.position(), length, charset);
				int len = Integer.parseInt(str) - base;
				message.put(getId(), new Integer(len));
				// The decoded length is also put in the shared context under a fixed key,
				// alongside the message entry.
				MessageCodex.getContext().put("MessageCodex.length", new Integer(len));
				buffer.position(buffer.position() + length);
				return true;
			} catch (Exception ex) {
				throw new RuntimeException("Codex [" + id + "] " + ex.getMessage(), ex);
			}
		} else
			return false;
	}
}
