/*
 * Wraps a HashMap as a raw Map whose entries can be written to and read back from an object stream
 * in a compact, self-describing format. writeExternal emits a count, then for each entry a
 * length-prefixed key, a one-byte type code ('S', 'D', 'X' or 'O') and the value; readExternal
 * must consume exactly that layout in the same order. Every Map method delegates to the data
 * field. toString renders sorted entries with indentation and uses thread-local and static state
 * to stop on self-referencing maps.
 */
package id.co.zenlabex.umg.codex;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class XHashMap implements Externalizable, Map {
	private static final long serialVersionUID = -4474363169592300775L;
	/**
	 * Transient because readExternal and writeExternal handle its contents; readExternal replaces
	 * it with a fresh HashMap before filling it.
	 */
	protected transient Map data;

	public XHashMap() {
		data = new HashMap();
	}

	/**
	 * Keys are cast to String, so a non-String key throws ClassCastException. A "!" key with a
	 * null value gets an empty class name and is dropped.
	 */
	public XHashMap(Map m) {
		data = new HashMap();

		// Untuk key berawalan "!" hanya dicopy value java.lang.* dan BigDecimal saja
		for (Iterator itr = m.entrySet().iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry) itr.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();
			String valueClass = value != null ? value.getClass().getName() : "";

			if (!key.startsWith("!")) {
				data.put(key, value);
				continue;
			}

			// For example "!count" mapped to an Integer is kept, while "!conn" mapped to an object
			// of a non-java.lang class is skipped.
			if (valueClass.startsWith("java.lang.") || valueClass.equals("java.math.BigDecimal")) {
				data.put(key, value);
				continue;
			}
		}
	}

	@SuppressWarnings({ "unchecked", "deprecation" })
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		data = new HashMap();
		// Read unsigned, so up to 65535 entries come back even though writeExternal writes the
		// count as a signed short.
		int jumlah = in.readUnsignedShort();
		int len;
		// One scratch buffer is reused for every field and only grows when a length exceeds it, so
		// each String must be built from exactly len bytes.
		byte[] buf = new byte[256];
		String key;
		for (int i = 0; i < jumlah; i++) {
			len = in.readUnsignedShort();
			if (len > buf.length) buf = new byte[len];
			in.readFully(buf, 0, len);
			key = new String(buf, 0, len);
			// read() returns -1 at end of stream, which matches no code and reaches the final
			// else.
			int kodeTipe = in.read();

			if (kodeTipe == 'S') { // String
				len = in.readUnsignedShort();
				if (len > buf.length) buf = new byte[len];
				in.readFully(buf, 0, len);
				data.put(key, new String(buf, 0, len, "utf8"));
			} else if (kodeTipe == 'D') { // BigDecimal
				len = in.readUnsignedShort();
				if (len > buf.length) buf = new byte[len];
				in.readFully(buf, 0, len);
				data.put(key, new BigDecimal(new String(buf, 0, len)));
			} else if (kodeTipe == 'X') { // CString
				len = in.readUnsignedShort();
				if (len > buf.length) buf = new byte[len];
				try {
					in.readFully(buf, 0, len);
					// The class is loaded without being initialized and must be a CString subtype
					// before its static create(String) is called with the stored text.
					Class cls = Class.forName(new String(buf, 0, len), false, XHashMap.class.getClassLoader());
					if (!CString.class.isAssignableFrom(cls)) throw new IOException("Class " + cls.getName() + " is not a CString.");
					Method m = cls.getDeclaredMethod("create", String.class);
					len = in.readUnsignedShort();
					if (len > buf.length) buf = new byte[len];
					in.readFully(buf, 0, len);
					String nilai = new String(buf, 0, len);
					data.put(key, m.invoke(null, nilai));
				} catch (Exception ex) {
					// Any failure in this branch, including the CString type check, surfaces as an
					// IOException carrying only the original message.
					throw new IOException(ex.getMessage());
				}
			} else if (kodeTipe == 'O') { // OBJECT
				data.put(key, in.readObject());
			} else {
				throw new IOException("Invalid object stream at magic code '" + kodeTipe + "'.");
			}
		}
	}

	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeShort((short) data.size());
		for (Iterator itr = data.entrySet().iterator(); itr.hasNext();) {
			Map.Entry entry = (Map.Entry) itr.next();
			String key = (String) entry.getKey();
			Object value = entry.getValue();

			try {
				// The key bytes use the platform default charset, the same one readExternal uses
				// to decode them.
				byte[] keyBytes = key.getBytes();
				out.writeShort((short) keyBytes.length);
				out.write(keyBytes);

				byte[] stringBytes = value instanceof String ? ((String) value).getBytes("utf8") : null;
				// A String whose UTF-8 form is longer than 0xFFFF bytes does not fit the 16-bit
				// length and falls through to the 'O' branch as a serialized object.
				if (stringBytes != null && stringBytes.length <= 0xFFFF) {
					out.write('S');
					out.writeShort((short) stringBytes.length);
					out.write(stringBytes);
				} else if (value instanceof BigDecimal) {
					out.write('D');
					String sValue = ((BigDecimal) value).toString();
					out.writeShort((short) sValue.length());
					out.write(sValue.getBytes("utf8"));
				} else if (value instanceof CString) {
					out.write('X');
					String sValue = value.getClass().getName();
					out.writeShort((short) sValue.length());
					out.write(sValue.getBytes("utf8"));
					sValue = ((CString) value).getPlain();
					byte[] bValue = sValue.getBytes();
					out.writeShort((short) bValue.length);
					out.write(bValue);
				} else {
					out.write('O');
					out.writeObject(value);
				}
			} catch (IOException ex) {
				// Rethrown with the key and value class so the failing entry can be identified.
				throw new IOException("Error in [" + key + "] [" + (value != null ? value.getClass().getName() : "-NULL-") + "] " + ex.getMessage());
			}
		}
	}

	@SuppressWarnings("rawtypes")
	public void clear() {
		data.clear();
	}

	@SuppressWarnings("rawtypes")
	public boolean containsKey(Object key) {
		return data.containsKey(key);
	}

	@SuppressWarnings("rawtypes")
	public boolean containsValue(Object value) {
		return data.containsValue(value);
	}

	@SuppressWarnings("rawtypes")
	public Set entrySet() {
		return data.entrySet();
	}

	@SuppressWarnings("rawtypes")
	public Object get(Object key) {
		return data.get(key);
	}

	public boolean isEmpty() {
		return data.isEmpty();
	}

	@SuppressWarnings("rawtypes")
	public Set keySet() {
		return data.keySet();
	}

	@SuppressWarnings("unchecked")
	public Object put(Object key, Object value) {
		return data.put(key, value);
	}

	@SuppressWarnings("rawtypes")
	public void putAll(Map m) {
		data.putAll(m);
	}

	@SuppressWarnings("rawtypes")
	public Object remove(Object key) {
		return data.remove(key);
	}

	public int size() {
		return data.size();
	}

	@SuppressWarnings("rawtypes")
	public Collection values() {
		return data.values();
	}

	static ThreadLocal toStringRecurseSet = new ThreadLocal();
	/**
	 * Shared by all threads and guarded by synchronizing on itself; it holds the maps currently
	 * being printed so a map that contains itself prints a marker instead of recursing forever.
	 */
	static Set toStringRecurse = new HashSet();
	/**
	 * Holds the indentation for the next nested toString on this thread, which nested XHashMap
	 * values pick up through sb.append(value).
	 */
	static ThreadLocal toStringRecurseTab = new ThreadLocal();

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public synchronized String toString() {
		String tab = (String) toStringRecurseTab.get();
		boolean added = false;
		try {
			if (tab == null) {
				tab = "";
				toStringRecurseTab.set("   ");
			} else {
				toStringRecurseTab.set(tab + "   ");
			}
			synchronized (toStringRecurse) {
				// XHashMap does not override equals or hashCode, so membership is by identity.
				if (toStringRecurse.contains(this)) return "====== RECURSE =====";
				added = toStringRecurse.add(this);
			}
			StringBuffer sb = new StringBuffer();
			sb.append(tab).append("{\r\n");
			List keys = new LinkedList(this.keySet());
			Collections.sort(keys);
			for (Iterator itr = keys.iterator(); itr.hasNext();) {
				Object key = itr.next();
				Object value = this.get(key);
				// Key internal ini tidak ditampilkan
				if ("!direct!".equals(key) || "!tx".equals(key)) continue;
				sb.append(tab).append("   [").append(key).append("] = [");
				if (value instanceof byte[]) {
					sb.append("[BYTE-ARRAY][");
					byte[] bytes = (byte[]) value;
					for (int i = 0, m = bytes.length; i < m; i++) {
						byte bt = bytes[i];
						if (bt == '\\') sb.append("\\\\");
						else if (bt < 32 || bt >= 127) {
							sb.append("\\x");
							// Taking the last two hex digits also handles negative bytes: -1 gives
							// "ffffffff" and yields "ff", while 10 gives "00a" and yields "0a".
							String hex = "00" + Integer.toHexString(bt);
							sb.append(hex.substring(hex.length() - 2));
						} else sb.append((char) bt);
					}
					sb.append(']');
				} else sb.append(value);
				sb.append("]\r\n");
			}
			sb.append(tab).append("}");
			return sb.toString();
		} finally {
			// Restores the outer level's indentation, or clears it at the top level so the next
			// call on this thread starts without a tab.
			if (tab.length() > 0) toStringRecurseTab.set(tab);
			else toStringRecurseTab.set(null);
			synchronized (toStringRecurse) {
				if (added) toStringRecurse.remove(this);
			}
		}
	}
}
