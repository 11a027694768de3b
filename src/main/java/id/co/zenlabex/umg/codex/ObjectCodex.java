/*
 * Carries a whole message map as one Java-serialized object behind a four-byte length prefix,
 * optionally passed through a cipher. init decides whether a cipher is used, and encode writes a
 * copy of the message without its two transaction keys. decode reads the object back through a
 * stream that checks each class against MESSAGE_PACKAGES, then merges the entries into the target
 * map.
 */
package id.co.zenlabex.umg.codex;

import id.co.zenlabex.ConfigCrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;

import org.jdom.Element;

public class ObjectCodex extends Codex {
	protected ConfigCrypt configCrypt;
	/**
	 * Packages whose classes a message may hold; any other class is refused before it is read.
	 */
	protected static final List MESSAGE_PACKAGES = Arrays.asList(new String[] { "java.lang", "java.math", "java.util", "id.co.zenlabex.umg.codex" });

	@Override
	public void init(Element conf) {
		id = conf.getAttributeValue("id");
		// Only the value "true", in any letter case, enables the cipher; failing to load or create
		// the implementation class stops configuration with a RuntimeException.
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
			// Removing the keys from a copy leaves the caller's map unchanged.
			Map xmsg = new XHashMap(message);
			xmsg.remove("!transaction-id");
			xmsg.remove("!tx");
			out.writeObject(xmsg);
			out.flush();
			// Closing before toByteArray matters with a cipher, because CipherOutputStream emits
			// its final block only on close; flush alone would leave the payload short.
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
				in = new MessageInputStream(new CipherInputStream(bin, configCrypt.getCipher()));
			else
				in = new MessageInputStream(bin);
			Map msg = (Map) in.readObject();
			// The position moves past the payload only after the object was read. An incomplete
			// payload leaves the buffer where it was, while a read error escapes as a
			// RuntimeException.
			buffer.position(buffer.position() + len);
			message.putAll(msg);
			return true;
		} catch (Exception ex) {
			throw new RuntimeException(ex.getMessage(), ex);
		}
	}

	static class MessageInputStream extends ObjectInputStream {
		MessageInputStream(InputStream in) throws IOException {
			super(in);
		}

		@Override
		protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			Class c = super.resolveClass(desc);
			Class t = c;
			while (t.isArray())
				t = t.getComponentType();
			String name = t.getName();
			// The check takes the array element type and the text before the last dot. So
			// java.util.HashMap passes, while java.util.concurrent.ConcurrentHashMap and
			// default-package classes are refused, and primitive arrays such as int[] pass.
			if (t.isPrimitive() || MESSAGE_PACKAGES.contains(name.substring(0, Math.max(0, name.lastIndexOf('.')))))
				return c;
			throw new InvalidClassException(desc.getName(), "class is not allowed in a message");
		}
	}
}
