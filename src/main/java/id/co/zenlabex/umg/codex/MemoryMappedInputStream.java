/*
 * Wraps an InputStream and records every byte it reads in a growable array so the bytes can be
 * read again. pos counts the recorded bytes and xpos is the read cursor; read replays from the
 * array while xpos is below pos, and otherwise fetches, appends and grows the array by 4096.
 * pushBack moves the cursor back and resetMap empties the record. getBytes keeps reading until
 * enough bytes are recorded.
 */
package id.co.zenlabex.umg.codex;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

public class MemoryMappedInputStream extends InputStream {
	int pos = 0, xpos;
	byte[] buf = new byte[64*1024];
	InputStream in;
	
	public MemoryMappedInputStream(InputStream in) {
		this.in = in;
	}

	public void resetMap() {
		this.pos = 0;
		this.xpos = 0;
	}
	
	public void pushBack(int count) {
		this.xpos -= count;
	}
	
	/**
	 * With fewer than len bytes recorded, the rest is consumed from the stream and the record
	 * cleared. Otherwise the first len bytes are dropped by shifting the others down.
	 */
	public void skip(int len) throws IOException {
		if(len < pos) {
			for(int i = 0, j = len; j < pos; i++, j++) {
				this.buf[i] = this.buf[j];
			}
			pos -= len;
		} else {
			while(pos < len) {
				if(in.read() == -1) {
					throw new IOException("End of file");
				}
				pos++;
			}
			pos = 0;
		}
	}
	
	/**
	 * Retries a SocketTimeoutException unless the thread is interrupted. The returned array can be
	 * longer than length; getMapLength gives the recorded count.
	 */
	public byte[] getBytes(int length) throws IOException {
		while(pos < length) {
			try {
				if(read() == -1) {
					throw new IOException("End of file");
				}
			} catch(SocketTimeoutException ex) {
				if(Thread.currentThread().isInterrupted()) {
					throw ex;
				}
			}
		}
		
		return this.buf;
	}
	
	public byte[] getBytes(int length, int timeout) throws IOException {
		long t = System.currentTimeMillis() + timeout;
		while(pos < length) {
			try {
				if(read() == -1) {
					throw new IOException("End of file");
				}
			} catch(SocketTimeoutException ex) {
				// The deadline is checked only after a read times out, and the method then returns
				// null.
				if(t < System.currentTimeMillis()) {
					return null;
				}
				if(Thread.currentThread().isInterrupted()) {
					throw ex;
				}
			}
		}
		
		return this.buf;
	}
	
	public int getMapLength() {
		return this.pos;
	}
	
	public int read() throws IOException {
		int ch;
		if(xpos < this.pos) {
			ch = this.buf[xpos] & 0xff;
			this.xpos++;
		} else {
			ch = this.in.read();
			if(ch == -1) {
				return -1;
			}
			if(this.pos >= this.buf.length) {
				byte[] nb = new byte[this.buf.length + 4096]; 
				System.arraycopy(this.buf, 0, nb, 0, this.buf.length);
				this.buf = nb;
			}
			this.buf[this.pos] = (byte)ch;
			this.pos++;
			this.xpos = this.pos;
		}		
		return ch;
	}
}
