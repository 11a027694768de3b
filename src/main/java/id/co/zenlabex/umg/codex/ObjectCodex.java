package id.co.zenlabex.umg.codex;

import id.co.zenlabex.ConfigCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.jdom.Element;

public class ObjectCodex extends Codex {
	protected ConfigCrypt configCrypt;

	@Override
	public void init(Element conf) {
		id = conf.getAttributeValue("id");
		if ("true".equalsIgnoreCase(conf.getAttributeValue("crypt"))) {
			try {
				configCrypt = (ConfigCrypt) Class.forName("id.co.zenlabex.umg.crypt.ConfigCryptImpl").newInstance();
			} catch (Exception ex) {
				throw new RuntimeException(ex.getMessage(), ex);
			}
		}
	}

	@Override
	public void encode(ByteBuffer buffer, Map message) {
		try {
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			ObjectOutputStream out;
			if (configCrypt != null)
				out = new ObjectOutputStream(new CipherOutputStream(bout, configCrypt.getEncryptCipher()));
			else
				out = new ObjectOutputStream(bout);
			Map xmsg = new XHashMap(message);
			xmsg.remove("!transaction-id");
			xmsg.remove("!tx");
			out.writeObject(xmsg);
			out.flush();
			out.close();
			byte[] b = bout.toByteArray();
			out = null;
			bout.close();
			bout = null;
			// length-prefixed serialized message
			buffer.putInt(b.length);
			buffer.put(b);
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	@Override
	public boolean decode(Map message, ByteBuffer buffer) {
		if (buffer.remaining() < 4)
			return false;
		int pos = buffer.position();
		try {
			int len = buffer.getInt();
			if (buffer.remaining() < len) {
				// incomplete payload: rewind to before the length prefix
				buffer.position(pos);
				return false;
			}
			ByteArrayInputStream bin = new ByteArrayInputStream(buffer.array(), buffer.position(), len);
			ObjectInputStream in;
			if (configCrypt != null)
				in = new ObjectInputStream(new CipherInputStream(bin, configCrypt.getCipher()));
			else
				in = new ObjectInputStream(bin);
			Map msg = (Map) in.readObject();
			buffer.position(buffer.position() + len);
			message.putAll(msg);
			return true;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}
}
