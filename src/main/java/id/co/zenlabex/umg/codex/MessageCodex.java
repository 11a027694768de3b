/*
 * Builds codec chains from XML structure elements, caches them by element, and runs them over a
 * buffer. parseStruct follows a src attribute to a sibling structure, or creates the named class
 * or a plain MessageCodex and calls init. decode and encode run the Codex array in order with a
 * fresh per-thread context map that is cleared afterwards; codexes exchange values such as
 * MessageCodex.start and MessageCodex.length through it.
 */
package id.co.zenlabex.umg.codex;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import org.jdom.Element;
import org.jdom.xpath.XPath;

public class MessageCodex {
	/**
	 * The cache is keyed by Element identity, so the same element returns the same instance. A src
	 * target is also cached under the referring element.
	 */
	public static MessageCodex parseStruct(Element conf) throws Exception {
		MessageCodex m = (MessageCodex) structData.get(conf);
		if(m == null) {
			String src = conf.getAttributeValue("src");
			
			if(src != null) {
				Element sconf = (Element) XPath.selectSingleNode(conf, "../structure[@id = '"+src+"']");
				if(sconf == null) {
					throw new Exception("Structure with id '"+src+"' specified in structure id "+conf.getAttributeValue("id")+" is not defined.");
				}
				m = parseStruct(sconf);
			} else {
				String className = conf.getAttributeValue("class");
				
				if(className == null) {
					m = new MessageCodex();
					m.init(conf);
				} else {
					// The class needs a no-arg constructor and must be a MessageCodex, or the cast
					// fails.
					m = (MessageCodex) Class.forName(className).newInstance();
					m.init(conf);
				}
			}
			structData.put(conf, m);
		}
		
		return m;
	}

	public static MessageCodex parseStruct(Element conf, String id) throws Exception {
		// An absolute path, so only structures under structure-list in the root element are found.
		Element node = (Element)XPath.selectSingleNode(conf, "/*/structure-list/structure[@id = '"+id+"']");
		if(node == null) {
			throw new Exception("Structure ["+id+"] does not exists.");
		}
		return MessageCodex.parseStruct(node);
	}
	
	public void init(Element conf) throws Exception {
		this.id = conf.getAttributeValue("id");
		this.codex = Codex.parseStruct(conf);
	}
	
	public String getId() {
		return id;
	}

	
	/**
	 * A codex may put MessageCodex.length into the context. Then ppos = start + length, the loop
	 * also stops once the position reaches ppos, and success moves the position to ppos. For
	 * example, start 10 and length 50 end at 60. Without a length ppos stays -1, so the limit test
	 * always passes.
	 */
	public boolean decode(Map message, ByteBuffer buffer) throws Exception {
		try {
			context.set(new HashMap());
			int start = buffer.position();
			getContext().put("MessageCodex.start", new Integer(start));
			getContext().put("MessageCodex.filler", new Integer(1));
			buffer.position(start + codex[0].getStructureOffset());
			boolean proceed = true;
			int plen = -1;
			int ppos = -1;
			for(int i = 0, count = codex.length; proceed && i < count && (ppos == -1 || buffer.position() < ppos); ) {
				try {
					// i moves on only when proceed is true; a false ends the loop.
					proceed = codex[i].decode(message, buffer);

					Integer iplen = ((Integer)getContext().get("MessageCodex.length"));
					if(iplen != null) {
						plen = iplen.intValue();
						ppos = start + plen; 
					}
					if(proceed) {
						i++;
					}
				} catch(Exception ex) {
					throw new Exception("Invalid decoding ["+codex[i].id+"] "+ex.getMessage(), ex);
				}
			}
			
			if(proceed && (buffer.limit() >= ppos)) {
				if(ppos != -1) {
					buffer.position(ppos);
				}
				return true;
			} else {
				// Reached when a codex returns false or the buffer's limit is below ppos; the
				// buffer is then rewound to start.
				buffer.position(start);
			}
		} finally {
			// Clearing the context keeps one call's values out of the next call on this thread.
			context.set(null);
		}
		return false;
	}

	public boolean decode(Map message) throws Exception {
		ByteBuffer buffer = ByteBuffer.wrap((byte[])message.get("!raw"));
		return this.decode(message, buffer);
	}
	
	public void encode(ByteBuffer buffer, Map message) throws Exception {
		try {
			context.set(new HashMap());
			
			getContext().put("MessageCodex.filler", new Integer(1));
			buffer.position(buffer.position() + codex[0].getStructureOffset());
			for(int i = 0, count = codex.length; i < count; ) {
				try {
					codex[i].encode(buffer, message);
					i++;
				} catch(Exception ex) {
					throw new Exception("Invalid encoding ["+codex[i].id+"] [POS:"+buffer.position()+" LIMIT:"+buffer.limit()+"] ["+dumpRaw("raw.in", buffer.array(), 0, buffer.position())+"]"+ex.getMessage(), ex);
				}
			}
			// A second pass calls encode2 only after every codex has run encode.
			for(int j = 0, total = codex.length; j < total; ) {
				try {
					codex[j].encode2(buffer, message);
					j++;
				} catch(Exception ex) {
					throw new Exception("Invalid encoding ["+codex[j].id+"] "+ex.getMessage(), ex);
				}
			}
		} finally {
			context.set(null);
		}
	}

	public void encode(Map message) throws Exception {
		// Reuses the buffer stored under "!buffer", or allocates 8192 bytes and stores it there.
		ByteBuffer buffer = (ByteBuffer)message.get("!buffer");
		if(buffer == null) {
			message.put("!buffer", buffer = ByteBuffer.allocate(8192));
		}
		this.encode(buffer, message);
	}
	
	public static Map getContext() {
		return (Map)context.get();
	}
	
	/**
	 * Printable ASCII is kept, a backslash is doubled, and any other byte becomes \x plus two hex
	 * digits. Bytes are signed, so -1 gives "ffffffff" and the last two chars give "ff"; 5 gives
	 * "005", which becomes "05".
	 */
	public static String dumpRaw(String type, byte[] buf, int offset, int length) {
		StringBuffer sb = new StringBuffer();
		sb.append("["+type+":");			
		for(int i = offset, end = (offset+length); i < end; i++) {					
			byte value = buf[i];							
			if(value == '\\') {
				sb.append("\\\\");
			} else if(value >= 32 && value < 127) {
				sb.append((char)value);
			} else {
				sb.append("\\x");
				String hex = ("00"+Integer.toHexString(value));
				sb.append(hex.substring(hex.length()-2));
			}
		}
		sb.append(']');
		return sb.toString();
	}
	public static ThreadLocal context = new ThreadLocal();
	String id;
	Codex[] codex;
	static Map structData = new IdentityHashMap();
}
