/*
 * Serializes a Map into a text-like byte form and parses it back. Maps are written as
 * {key=value;...}, lists as [a;b], and strings in double quotes. Other scalars carry a type
 * letter: 0 for BigDecimal, i for Integer, l for Long, d for a date, X[...] for Base64 bytes and N
 * for null. encode runs writeMap, which writes keys through writeText and values through
 * writeValue, recursing into nested maps and lists. decode runs readMap, a state machine that
 * reads keys and hands each value to readObject, which calls readMap again for a nested map. Both
 * readers undo the escapes that writeText produces, and readMap returns false when the bytes run
 * out before the closing brace.
 */
package id.co.zenlabex.umg.codex;

import id.co.zenlabex.umg.UMG;

import java.math.BigDecimal;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class MapCodex extends Codex {
	/**
	 * The same pattern both formats dates in writeValue and parses them in readObject, so a date
	 * survives the round trip with its milliseconds.
	 */
	protected SimpleDateFormat sdf = new SimpleDateFormat("dd:MM:yyyy HH:mm:ss:SSS");

	@Override
	public void init(Element conf) {
		id = UMG.getValue(conf, "@id", null);
	}

	@Override
	public void encode(ByteBuffer buffer, Map message) {
		this.writeMap(buffer, message);
	}

	@Override
	public boolean decode(Map message, ByteBuffer buffer) {
		return readMap(buffer, message);
	}

	protected void writeText(ByteBuffer buf, String text) {
		for(int i = 0, len = text.length(); i < len; i++) {
			char ch = text.charAt(i);
			
			if(ch == '\\') {
				buf.put((byte)'\\');
				buf.put((byte)'\\');
			} else if(ch == '\n') {
				buf.put((byte)'\\');
				buf.put((byte)'n');
			} else if(ch > 255) {
				buf.put((byte)'\\');
				buf.put((byte)'u');
				// OR-ing with 0x10000 forces five hex digits, so substring(1) keeps exactly four
				// with leading zeros: 0x3A9 gives "103a9", which becomes "03A9".
				buf.put(Integer.toHexString(0x10000 | ch).substring(1).toUpperCase().getBytes());
			} else if(ch < 32 || ch >= 127 || ch == '=' || ch == ';' || ch == '"') {
				buf.put((byte)'\\');
				// The high nibble comes first, then the low nibble, each mapped to '0'-'9' or
				// 'A'-'F'.
				int digit = (ch>>4)&0xf;
				buf.put((byte) (digit > 9 ? 'A'+digit-10 : '0'+digit));
				digit = ch&0xf;
				buf.put((byte) (digit > 9 ? 'A'+digit-10 : '0'+digit));
			} else {
				buf.put((byte)ch);
			}
		}
	}
	
	protected void writeString(ByteBuffer buf, String text) {
		buf.put((byte) '"');
		writeText(buf, text);
		buf.put((byte) '"');
	}

	/**
	 * The standard Base64 alphabet has no ']', so the reader can end the data at the first ']'.
	 */
	protected void writeBytes(ByteBuffer buf, byte[] data) {
		buf.put((byte) 'X');
		buf.put((byte) '[');
		buf.put(Base64.getEncoder().encode(data));
		buf.put((byte) ']');
	}

	/**
	 * No closing mark is written, because readObject ends the number at the next ';', '}' or ']'.
	 */
	protected void writeBigDecimal(ByteBuffer buf, BigDecimal val) {
		buf.put((byte) '0');
		this.writeText(buf, val.toString());
	}

	/**
	 * The key only matters for types not listed here. Under a key starting with "!", such a value
	 * is logged and written as N; under any other key, or inside a list where the key is null, it
	 * throws.
	 */
	protected void writeValue(ByteBuffer buf, String key, Object value) {
		if(value == null) {
			buf.put((byte) 'N');
		} else if(value instanceof String) {
			writeString(buf, (String) value);
		} else if(value instanceof StringBuffer) {
			// A StringBuffer is written as a plain quoted string, so it decodes back as a String.
			// A CString below does the same with its plain text.
			writeString(buf, ((StringBuffer) value).toString());
		} else if(value instanceof BigDecimal) {
			writeBigDecimal(buf, (BigDecimal) value);
		} else if(value instanceof byte[]) {
			writeBytes(buf, (byte[]) value);
		} else if(value instanceof Map) {
			try {
				writeMap(buf, (Map)value);
			} catch (Exception ex) {
				throw new RuntimeException("unable to serialize", ex);
			}
		} else if(value instanceof List) {
			// Elements are separated by ';' with no trailing separator, and an empty list is
			// written as [].
			boolean notFirst = false;
			buf.put((byte)'[');
			for(Iterator itr = ((List)value).iterator(); itr.hasNext(); ) {
				if(notFirst) {
					buf.put((byte)';');
				} else {
					notFirst = true;
				}
				this.writeValue(buf, null, itr.next());
			}
			buf.put((byte)']');
		} else if(value instanceof Integer) {
			buf.put((byte)'i');
			this.writeText(buf, value.toString());
		} else if(value instanceof Long) {
			buf.put((byte)'l');
			this.writeText(buf, value.toString());
		} else if(value instanceof Date) {
			buf.put((byte)'d');
			this.writeText(buf, sdf.format((Date)value));
		} else if(value instanceof CString) {
			this.writeString(buf, ((CString) value).getPlain());
		} else {
			if(key != null && key.startsWith("!")) {
				log.debug("Not supported ["+key+"] ["+((value != null) ? value.getClass().getName() : "-NULL-")+"] "+value);
				buf.put((byte)'N');
			} else {
				throw new RuntimeException("Not supported ["+key+"] "+value);
			}
		}
	}

	/**
	 * Entries are written in the map's iteration order. Keys are cast to String, so a non-String
	 * key fails with ClassCastException.
	 */
	public void writeMap(ByteBuffer buf, Map map) {
		buf.put((byte) '{');
		boolean first = true;

		for(Iterator itr = map.entrySet().iterator(); itr.hasNext(); ) {
			Map.Entry me = (Map.Entry) itr.next();
			String k = (String) me.getKey();
			Object v = me.getValue();
			// vc is empty for a null value, so a "!" key holding null passes the filter below and
			// is written as N. "!tx" and "!transaction-id" are skipped whatever they hold.
			String vc = (v != null)?v.getClass().getName():"";
			// internal keys are only written when they hold plain values
			if("!tx".equals(k) || "!transaction-id".equals(k)
					|| (k.startsWith("!") && v != null && !vc.startsWith("java.lang.") && !vc.equals("java.math.BigDecimal") && !List.class.isAssignableFrom(v.getClass()))) {
				continue;
			}
			// The separator goes before every written entry except the first, so skipped entries
			// leave no stray ';'.
			if(first) {
				first = false;
			} else {
				buf.put((byte) ';');
			}
			writeText(buf, k);
			buf.put((byte) '=');
			this.writeValue(buf, k, v);
		}
		buf.put((byte) '}');
	}

	/**
	 * Reads one value starting at the buffer's position, driven by a state machine on the first
	 * byte. 100 reads the type prefix, 200 to 202 read a quoted string and its escapes, 300 reads
	 * an unterminated scalar, 400 and 401 read Base64, and 500 and 501 read a list. A nested map
	 * that runs out of bytes surfaces as IncompleteException. An exhausted buffer throws
	 * BufferUnderflowException, which has no message and so is rethrown unchanged at the
	 * RuntimeException catch.
	 */
	protected Object readObject(ByteBuffer buf) throws IncompleteException {
		int start = buf.position();
		int state = 100, prefix;
		
		try {
			StringBuffer sb = new StringBuffer();
			List list = null;

			int code, hex = 0;
			for(prefix = 0; state >= 0; ) {
				code = buf.get();
				
				switch(state) {
				case 100: // initial
					if(code == '"') {
						state = 200;

					} else if(code == '0' || code == 'i' || code == 'l' || code == 'd') { // decimal or int or long or date
						prefix = code;
						state = 300;
						
					} else if(code == 'X') { //byte array
						state = 400;

					} else if(code == 'N') { // null
						return null;
						
					} else if(code == '[') { //begin list
						list = new LinkedList(); 
						state = 500;
						
					} else if(code == '{') { //begin map
						// readMap expects to consume the '{' itself, so the position is stepped
						// back one.
						buf.position(buf.position()-1);
						Map map = new HashMap(); 

						if(readMap(buf, map)) {
							return map;
						} else {
							// Turns the nested map's false into an exception, so the outer readMap
							// also returns false instead of storing a partial map.
							throw new IncompleteException();
						}
					} else {
						throw new RuntimeException("Invalid stream... (prefix:"+((char)code)+")");
					}
					break;
					
				case 200: // reading string
					if(code == '"') {
						return sb.toString();
					} else if(code == '\\') {
						state = 201;
					} else {
						sb.append((char)code);
					}
					break;
					
				case 201: // reading string (single escape)
					if(code == '\\') {
						sb.append('\\');
						state = 200;
					} else if(code == 'n') {
						sb.append('\n');
						state = 200;
					} else if(code == 'u') {
						byte[] u = new byte[4];
						buf.get(u);
						sb.append((char)Integer.parseInt(new String(u), 16));
						state = 200;
					} else if(code >= '0' && code <= '9') {
						// The first hex digit fills the high nibble and state 202 adds the second:
						// \3D gives 0x30 + 0xD = 0x3D.
						hex = (code-'0') << 4;
						state = 202;
					} else if(code >= 'A' && code <= 'F') {
						hex = (10+(code-'A')) << 4;
						state = 202;
					} else {
						throw new RuntimeException("Invalid stream...");
					}
					break;
					
				case 202: // reading string (hex escape)
					if(code >= '0' && code <= '9') {
						hex += (code-'0');
						sb.append((char)hex);
						state = 200;
					} else if(code >= 'A' && code <= 'F') {
						hex += (10+(code-'A'));
						sb.append((char)hex);
						state = 200;
					} else {
						throw new RuntimeException("Invalid stream...");
					}
					break;

				case 300: // reading digit/int/long/Date
					// The scalar ends at the next delimiter, which is pushed back so the enclosing
					// map or list reader consumes it. For example, "l0;" yields Long 0 and leaves
					// the position on the ';'.
					if(code != ';' && code != '}' && code != ']') {
						sb.append((char)code);	
					} else {
						//rewind..
						buf.position(buf.position()-1);
						if(prefix == 'i') {
							return new Integer(sb.toString());
						} else if(prefix == 'l') {
							return new Long(sb.toString());
						} else if(prefix == 'd') {
							return sdf.parse(sb.toString());
						} else {
							// Only the '0' prefix reaches this branch, and it yields a BigDecimal.
							return new BigDecimal(sb.toString());
						}
					}
					break;
					
				case 400: // base64
					if(code == '[') {
						state = 401;
					} else {
						throw new RuntimeException("Invalid stream...");
					}
					break;
				case 401: // base64-data
					if(code != ']') {
						sb.append((char)code);
						break;
					}
					// The MIME decoder also skips any line breaks inside the Base64 text.
					return Base64.getMimeDecoder().decode(sb.toString());
				case 500: // list
					if(code == ']') {
						return list;
					} else {
						// The byte just read is the first element's prefix, so the position is
						// stepped back for the recursive call. After a ';' at state 501, the next
						// byte is already the prefix.
						buf.position(buf.position()-1);
						list.add(readObject(buf));
						state = 501;
					}
					break;
				case 501:
					if(code == ']') {
						return list;
					} else if(code == ';') {
						list.add(readObject(buf));
					} else {
						throw new RuntimeException("Invalid stream...");
					}
					break;
				default:
					throw new RuntimeException("Invalid stream...");
				}
			}
			
			throw new IncompleteException();
		} catch(IncompleteException ex) {
			throw ex;
		} catch(RuntimeException ex) {
			// Errors starting with "Invalid stream." get the state plus the consumed and remaining
			// bytes as text appended. This relies on buf.array(), so the buffer must be
			// array-backed.
			if(ex.getMessage() != null && ex.getMessage().startsWith("Invalid stream.")) {
				throw new RuntimeException(ex.getMessage()+" ("+state+") [" + new String(buf.array(), start, buf.position()-start) + "]  [" + new String(buf.array(), buf.position(), buf.remaining()) + "]", ex);
			}
			throw ex;
		} catch(Exception ex) {
			// Checked exceptions, such as a ParseException from sdf.parse, become
			// RuntimeExceptions with the same context.
			throw new RuntimeException(ex.getMessage()+" ("+state+") [" + new String(buf.array(), start, buf.position()-start) + "]  [" + new String(buf.array(), buf.position(), buf.remaining()) + "]");
		}
	}

	/**
	 * Returns false on an empty buffer, on BufferUnderflowException, or when a nested map is
	 * incomplete; the position is then left where reading stopped. Returns true only after the
	 * closing '}'. A first byte other than '{' throws.
	 */
	public boolean readMap(ByteBuffer buf, Map map) {
		if(buf.remaining() == 0)
			return false;
		int start = buf.position();
		
		//skip prefix
		byte code = buf.get();
		if(code != '{') {
			throw new RuntimeException("Invalid map code '"+((char)code)+"'.");
		}
		
		// State 0 collects key bytes, state 1 or 2 handle escapes, 100 reads the value and 50
		// expects ';' or '}'. Because state 0 also accepts '}', "{}" yields an empty map.
		int state = 0;
		try {
			StringBuffer sb = new StringBuffer();
			String k = "";

			int hex = 0;

			while(state >= 0) {
				code = buf.get();
				
				switch(state) {
				case 0:
					if(code == '}') {
						state = -1;
					} else if(code == '\\') {
						state = 1;
					} else if(code == '=') {
						// A repeated key overwrites the earlier value through map.put.
						k = sb.toString();
						sb.setLength(0);
						state = 100;
					} else {
						sb.append((char)code);
					}
					break;
				case 1:
					if(code == '\\') {
						sb.append('\\');
						state = 0;
					} else if(code == 'n') {
						sb.append('\n');
						state = 0;
					} else if(code == 'u') {
						byte[] u = new byte[4];
						buf.get(u);
						sb.append((char)Integer.parseInt(new String(u), 16));
						state = 0;
					} else if(code >= '0' && code <= '9') {
						hex = (code-'0') << 4;
						state = 2;
					} else if(code >= 'A' && code <= 'F') {
						hex = (10+(code-'A')) << 4;
						state = 2;
					} else {
						throw new RuntimeException("Invalid stream...");
					}
					break;
				case 2:
					if(code >= '0' && code <= '9') {
						hex += (code-'0');
						sb.append((char)hex);
						state = 0;
					} else if(code >= 'A' && code <= 'F') {
						hex += (10+(code-'A'));
						sb.append((char)hex);
						state = 0;
					} else {
						throw new RuntimeException("Invalid stream...");
					}
					break;

				case 50:
					if(code == '}') {
						state = -1;
					} else if(code == ';') {
						state = 0;
					} else {
						throw new RuntimeException("Invalid stream '"+((char)code)+"' ...");
					}
					break;
					
				case 100:
					// The byte just read is the value's prefix, so the position is stepped back
					// for readObject.
					buf.position(buf.position()-1);
					map.put(k, readObject(buf));
					state = 50;
					break;
					
				default:
					throw new RuntimeException("Invalid stream...");
				}
			}
		} catch(IncompleteException ex) {
			return false;
		} catch(BufferUnderflowException ex) {
			return false;
		} catch(RuntimeException ex) {
			// The prefix check here has no dot, so it also covers the "Invalid stream '" message
			// from state 50.
			if(ex.getMessage() != null && ex.getMessage().startsWith("Invalid stream")) {
				throw new RuntimeException(ex.getMessage()+" ("+state+") [" + new String(buf.array(), start, buf.position()-start) + "]  [" + new String(buf.array(), buf.position(), buf.remaining()) + "]", ex);
			}
			throw ex;
		} catch(Exception ex) {
			throw new RuntimeException(ex.getMessage()+" ("+state+") [" + new String(buf.array(), start, buf.position()-start) + "]  [" + new String(buf.array(), buf.position(), buf.remaining()) + "]");
		}
		
		return true;
	}
	
	/**
	 * A checked signal that passes an incomplete nested map from readObject back to readMap.
	 */
	static class IncompleteException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	public static void main(String[] args) {
		try {
			// Java escaping doubles each backslash, so the wire bytes in !response hold an escaped
			// backslash followed by hex text.
			String toReceive = "{!msg-index=l0;!sender=\"core-host.example/10.33.1.20:23\";!TRANSACTION_ID=\"\";!USER_INFORMATION=\"\";BALANCE:1:1=\"1002360C12169\";!serialization_number=\"000000\";!adaptor=\"OC-t24\";UNIQUE.TXN.CODE:1:1=\"567990\";!message-structure=\"ofs\";!OPTIONS=\"\";!OPERATION=\"\";!header=\"\";!recipient=\"/127.0.0.1:57933\";Y.ISO.RESPONSE:1:1=\"00\";!response=\",,\\\\22BALANCE:1:1\\\\3D1002360C12169,UNIQUE.TXN.CODE:1:1\\\\3D567990,Y.ISO.RESPONSE:1:1\\\\3D00\\\\22\"}";
            byte[] bytes = toReceive.getBytes();
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            MapCodex mc = new MapCodex();
            Map map = new HashMap();
            mc.decode(map, buffer);
            
            // The printed buffer shows its position, which tells how many bytes the decode
            // consumed.
            System.out.println(">>> "+buffer);
            System.out.println(map);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
}
