/*
 * Keeps one TCP connection to a host, encodes outgoing maps with MapCodex, and routes decoded
 * incoming maps to UMGConnectSession objects by the value stored under sessionKey. The constructor
 * starts a worker thread, and run() connects, reads, dispatches and reconnects after failures.
 * open() and sendMessage() wait on this object's monitor until run() has set sock and out and
 * called notifyAll. Sessions live in a map guarded by its own lock, so open, closeSession and
 * dispatch can run on different threads. Both byte buffers grow by bufferSize when too small and
 * shrink to the rounded high-water mark of the last minute.
 */
package id.co.zenlabex.umg;

import id.co.zenlabex.umg.codex.MapCodex;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Random;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Proxy class untuk operasi komunikasi dengan UMG menggunakan MapCodex.
 */
public class UMGConnect implements Runnable {

    /**
     * Key untuk session id dalam format map.
     */ 
    protected String sessionKey;

    protected String host;
    protected int port;
    /**
     * sock, out and in are null while there is no connection; run() fills them under the monitor,
     * and the failure paths clear sock so that run() connects again.
     */
    protected Socket sock;
    protected OutputStream out;
    protected InputStream in;
    /**
     * run() loops only while this field holds its own thread, so clearing it stops the worker.
     */
    protected Thread worker;
    protected Logger log;
    protected MapCodex mcodex;
    /**
     * obuf holds one encoded outgoing message and is cleared after every send attempt; ibuf
     * collects received bytes across reads until whole maps can be decoded.
     */
    protected ByteBuffer obuf;
    protected ByteBuffer ibuf;

    // Last used Resize timeout and Size for Output and Input.
    protected long lro, lri;
    /**
     * lso and lsi are the largest buffer positions seen since the last shrink check; lro and lri
     * are the times after which the next check runs, pushed 60 s ahead after each check or growth.
     */
    protected int lso, lsi;

    // Sessions.
    protected Map sessions;

    // Session counter.
    protected int sessionCounter = 0;
    
    // Timeout untuk baca socket.
    protected int timeout = 10000;

    // Ukuran minimum dari output dan input buffer.
    protected int bufferSize = 8192;

    /**
     * Konstruktor akan membuat koneksi ke host.
     */
    public UMGConnect(String host, int port, String sessionKey)            {

        this.host = host;
        this.port = port;
        this.sessionKey = sessionKey;

        init();
    }

    /**
     * bufferSize here also sets the initial capacity of both buffers, the growth step and the unit
     * that shrinking rounds to.
     */
    public UMGConnect(String host, int port, String sessionKey, int bufferSize) {

        this.host = host;
        this.port = port;
        this.sessionKey = sessionKey;
        this.bufferSize = bufferSize;

        init();
    }
    
    protected void init() {
        log = Logger.getLogger(getClass().getName() + "[" + host + ":" + port + "]");
        mcodex = new MapCodex();
        this.obuf = ByteBuffer.allocate(this.lso = bufferSize);
        this.ibuf = ByteBuffer.allocate(this.lsi = bufferSize);
        this.sessions = new HashMap();

        // The worker starts connecting at once, so init must run only after host, port and
        // bufferSize are assigned.
        worker = new Thread(this);
        worker.start();
        Thread.yield(); // Berikan kesempatan untuk thread connector.
    }

    /**
     * Set timeout untuk operasi read socket.
     */ 
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    /**
     * Return timeout.
     */ 
    public int getTimeout() {
        return this.timeout;
    }

    /**
     * Hentikan worker dan tutup socket; kelas ini tidak dapat dipergunakan kembali.
     */ 
    public void close() {
        log.info("CALL CLOSE UMG CONNECT [" + this.host + ":" + this.port + "]");
        // Clearing worker makes the run loop condition fail, interrupt ends a pending wait or
        // sleep, and closing the socket unblocks a read in progress; run() never sets worker
        // again, so the object cannot reconnect afterwards.
        Thread t= this.worker;
        this.worker = null;
        try { t.interrupt(); } catch (Throwable ex) {}
        try { sock.close(); } catch (Throwable ex) {}
    }

    public UMGConnectSession open(String sessid) {
        UMGConnectSession ucsess;
        synchronized(sessions) {
            // Duplicate ids are refused because run() delivers each incoming message to exactly
            // one session looked up by id.
            if (sessions.containsKey(sessid))
                throw new RuntimeException("Duplicate session id '" + sessid + "'.");
            ucsess = new UMGConnectSession(this, sessionKey, sessid);
            sessions.put(sessid, ucsess);
        }
        return ucsess;
    }

    public UMGConnectSession open() {
        int sc;
        synchronized(this) {
            // Blocks until the worker has connected; wait releases the monitor so run() can take
            // it, and the 5 s bound rechecks even if no notifyAll arrives.
            while (out == null || sock == null) {
                try { wait(5000); } catch (Exception e) {}
            }
            // The counter cycles through 0 to 9999: after 9999 is handed out it reaches 10000 and
            // drops back to 0.
            sc = sessionCounter++;
            if (sessionCounter > 9999) {
                sessionCounter -= 10000;
            }
        }
        // Pads the counter to four digits and appends it to the current millisecond time, so
        // counter 42 yields the millis followed by 0042.
        String sid = "0000" + sc;
        sid = String.valueOf(System.currentTimeMillis()) + sid.substring(sid.length() - 4);
        return open(sid);
    }

    protected void closeSession(UMGConnectSession session) {
        synchronized(sessions) {
            // After removal, replies carrying this id are logged and dropped by run().
            sessions.remove(session.sessid);
        }
    }

    protected boolean isBufferException(Throwable ex) {
        // Follows the cause chain at most 100 levels deep, so a chain that loops back on itself
        // still ends; an overflow or underflow at any level counts.
        int i = 100;
        while (ex != null && i-- > 0) {
            if (ex instanceof BufferOverflowException) {
                return true;
            }
            else if (ex instanceof BufferUnderflowException) {
                return true;
            }
            ex = ex.getCause();
        }
        return false;
    }

    public synchronized void sendMessage(Map message) throws Exception {
        // Other failures are retried until 3 s after the call; buffer failures are retried without
        // that limit after obuf grows.
        long timeout = System.currentTimeMillis() + 3000;
        boolean ndone = true;
        while (ndone) {
            try {
                try {
                    // Encoding starts at position 0 because the finally block clears obuf after
                    // every attempt.
                    mcodex.writeMap(this.obuf, message);
                    if (this.obuf.position() > this.lso) this.lso = this.obuf.position();
                    synchronized(this) {
                        // Waits once, for at most the time left before the deadline, for run() to
                        // connect.
                        if (out == null || sock == null) this.wait(Math.max(1, timeout - System.currentTimeMillis()));
                        try {
                            out.write(this.obuf.array(), 0, this.obuf.position());
                            out.flush();
                            if (log.isDebugEnabled()) log.debug("SEND [" + new String(this.obuf.array(), 0, this.obuf.position()) +"]");
                        }
                        catch (Exception ex) {
                            // A failed write tears down the connection and nulls sock so run()
                            // reconnects, then rethrows into the retry logic below.
                            try {
                                in.close();
                            } catch (Exception ig) {}
                            try {
                                out.close();
                            } catch (Exception ig) {}
                            out = null;
                            try {
                                sock.close();
                            } catch (Exception ig) {}
                            sock = null;
                            throw ex;
                        }
                    }
                    // After the time in lro has passed, the high-water mark is rounded up to a
                    // multiple of bufferSize, and obuf is replaced only if that is smaller;
                    // bufferSize 8192, capacity 24576 and a largest message of 9000 bytes give
                    // 16384 and a new 16384-byte buffer.
                    if (this.lro < System.currentTimeMillis()) {
                        lso = ((lso + bufferSize - 1) / bufferSize) * bufferSize;
                        if (lso < obuf.capacity()) {
                            obuf = ByteBuffer.allocate(lso);
                        }
                        lso = bufferSize;
                        this.lro = System.currentTimeMillis() + 60000;
                    }
                } catch (Exception ex) {
                    if (isBufferException(ex)) {
                        // Grows by one step and retries at once, so repeated overflows keep
                        // growing until the message fits; lro is pushed back so the new size is
                        // not shrunk right away.
                        this.obuf = ByteBuffer.allocate(this.obuf.capacity() + this.bufferSize);
                        if (log.isDebugEnabled()) log.debug("BUFFER RESIZE " + this.obuf.capacity());
                        this.lro = System.currentTimeMillis() + 60000;
                    }
                    else {
                        if (timeout < System.currentTimeMillis()) {
                            throw ex;
                        }
                    }
                    // continue still runs the finally block, so the retry starts with an empty
                    // buffer.
                    continue;
                }
                ndone = false;
            } finally {
                this.obuf.clear();
            }
        }
    }

    public void run() {
        if (log.isDebugEnabled()) log.debug("START WORKER");
        Map msg = new LinkedHashMap();
        // Each pass connects if needed, reads once and dispatches whole messages; a read timeout
        // just starts the next pass, which is where a cleared worker field is noticed.
        while(worker == Thread.currentThread()) {
            try {
                synchronized(this) {
                    if(sock == null) {
                        try {
                            log.debug("Connecting to [" + host + ":" + port + "]");
                            // The read timeout is applied only here, so setTimeout takes effect on
                            // the next connection; ibuf is cleared so bytes from an earlier
                            // connection are not mixed in.
                            sock = new Socket(host, port);
                            sock.setSoTimeout(timeout);
                            in = sock.getInputStream();
                            out = sock.getOutputStream();
                            ibuf.clear();
                            log.debug("Connected to [" + host + ":" + port + "]");
                        }
                        catch(Exception ex) {
                            log.error("Unable to connect to " + host + ":" + port + " " + ex.getMessage(), ex);
                            try {out.close();} catch(Exception ig) {}
                            out=null;
                            try {in.close();} catch(Exception ig) {}
                            in=null;
                            try {sock.close();} catch(Exception ig) {}
                            sock=null;
                            // wait rather than sleep releases the monitor during the 5 s pause,
                            // and close() can interrupt it.
                            if (worker == Thread.currentThread()) {
                                try {wait(5000);} catch(Exception ig) {}
                            }
                        }
                    }
                }
                if(sock != null) {
                    synchronized(this) {
                        // Wakes callers blocked in open() or sendMessage().
                        notifyAll(); // Update waiters on socket created...
                    }

                    // ibuf is in write mode here; with fewer than 256 free bytes it becomes a
                    // buffer one step larger holding the same bytes, so 8000 used of 8192 becomes
                    // 8000 used of 16384.
                    if (ibuf.remaining() < 256) {
                        ByteBuffer bb = ByteBuffer.allocate(ibuf.capacity() + bufferSize);
                        bb.put(ibuf.array(), 0, ibuf.position());
                        ibuf = bb;
                        lri = System.currentTimeMillis() + 60000;
                    }

                    // Read data.
                    int len = in.read(ibuf.array(), ibuf.position(), ibuf.remaining());
                    // The read fills the backing array directly, so the position is advanced by
                    // hand; -1 means the peer closed, and the thrown error sends control to the
                    // reconnect path.
                    if (len < 0) throw new IOException("SocketClosed by remote host");
                    if (len > 0) {
                        log.debug("INCOMING DATA len: " + len + "  [" + new String(ibuf.array(), ibuf.position(), len) + "]");
                        ibuf.position(ibuf.position() + len);
                    }
                    if (ibuf.position() > lsi) lsi = ibuf.position();
                    // Switches to read mode over all bytes received and not yet decoded.
                    ibuf.flip();

                    boolean nf = true;
                    while (nf && ibuf.remaining() > 0) {
                        // Process incoming buffer ibuf...
                        int p = ibuf.position();
                        msg.clear();
                        // false means the bytes do not yet hold a whole map; the position returns
                        // to that map's start so it is decoded again once more data arrives.
                        if (mcodex.readMap(ibuf, msg)) {
                            log.debug("INCOMING DATA " + msg);
                            // The value under sessionKey picks the session; messages without one
                            // or with an unknown id are logged and dropped.
                            String sid = (String) msg.get(sessionKey);
                            if (sid == null) {
                                log.warn("Invalid message without session id.\n" + msg);
                            }
                            else {
                                UMGConnectSession ucsess;
                                synchronized(sessions) {
                                    ucsess = (UMGConnectSession) sessions.get(sid);
                                }
                                if (ucsess == null) {
                                    log.warn("Invalid message with session id [" + sid + "]\n" + msg);
                                }
                                else {
                                    ucsess.putQueue(msg);
                                    // The session keeps the map it was given, so a fresh one is
                                    // made; after a dropped message the same map is cleared and
                                    // reused.
                                    msg = new LinkedHashMap();
                                }
                            }
                        }
                        else {
                            nf = false;
                            ibuf.position(p);
                            log.debug("INCOMING DATA INCOMPLETE");
                        }
                    }

                    // Moves the undecoded tail to the front and returns to write mode for the next
                    // read.
                    ibuf.compact();

                    // Same shrink rule as for obuf, but leftover bytes are copied; they fit,
                    // because lsi was at least the position before compaction.
                    if (lri < System.currentTimeMillis()) {
                        lsi = ((lsi + bufferSize - 1) / bufferSize) * bufferSize;
                        if (lsi < ibuf.capacity()) {
                            ByteBuffer bb = ByteBuffer.allocate(lsi);
                            bb.put(ibuf.array(), 0, ibuf.position());
                            ibuf = bb;
                        }
                        lsi = bufferSize;
                        lri = System.currentTimeMillis() + 60000;
                    }

                }
            }
            catch (SocketTimeoutException ste) {
                // Receiver timed out.
            }
            catch (Exception ex) {
                // Other errors close the connection and pause 5 s before the next pass reconnects;
                // the pause is skipped once close() has cleared worker.
                log.error(ex.getMessage(), ex);

                try {
                    in.close();
                } catch (Exception ig) {}
                try {
                    out.close();
                } catch (Exception ig) {}
                out = null;

                try {
                    sock.close();
                } catch (Exception ig) {}
                sock=null;

                if (worker == Thread.currentThread()) {
                    try {
                        Thread.sleep(5000);
                    } catch(Exception ig) {}
                }
            }
            finally{
                // Runs after every pass, not only when the worker stops.
                if (log.isDebugEnabled()) log.debug("EXIT WORKER [" + worker + "]");
            }
        }
    }

    /**
     * Runs a local demo: a listener thread on port 9000 echoes each decoded map back with response
     * set to OK, while a client sends a large map twice through one session.
     */
    public static void main(String[] args) throws Exception {
        try {
            BasicConfigurator.configure();
            Logger.getRootLogger().setLevel(Level.DEBUG);

            Logger log = Logger.getLogger(UMGConnect.class);

            Runnable r = new Runnable() {
                Logger log = Logger.getLogger(getClass());
                public void run() {
                    try{
                        MapCodex mcodex = new MapCodex();
                        
                        // Serves one accepted connection until the client closes it; each read
                        // decodes at most one map, and an incomplete map stays in ibuf through
                        // compact.
                        ServerSocket ssock = new ServerSocket(9000);
                        log.info("LISTENING");
                        Socket sock = ssock.accept();
                        log.info("ACCEPTING SOCKET SOCK");

                        InputStream in = sock.getInputStream();
                        ByteBuffer ibuf = ByteBuffer.allocate(40000);
                        OutputStream out = sock.getOutputStream();

                        boolean ndone = true;
                        while(ndone) {
                            int len;
                            len = in.read(ibuf.array(), ibuf.position(), ibuf.remaining());
                            if (len < 0) ndone = false;
                            if (len > 0) ibuf.position(ibuf.position() + len);
                            ibuf.flip();
                            Map msg = new LinkedHashMap();
                            if (mcodex.readMap(ibuf, msg)) {
                                log.info("MESSAGE >>> " + msg);
                                msg.put("response", "OK");
                                ByteBuffer obuf = ByteBuffer.allocate(40000);
                                mcodex.writeMap(obuf, msg);
                                out.write(obuf.array(), 0, obuf.position());
                                out.flush();
                            }
                            ibuf.compact();
                        }
                        log.info("CLOSING SOCKET...");
                        out.close();
                        in.close();
                        sock.close();
                        ssock.close();

                    }
                    catch(Exception ex) { log.error(ex.getMessage(), ex); }
                }
            };

            Thread t = new Thread(r);
            t.start();

            Random rnd = new Random();
            // The session key name gets a random number from 0 to 999 appended.
            UMGConnect uc = new UMGConnect("localhost", 9000, "xxx" + rnd.nextInt(1000));

            UMGConnectSession ucs = uc.open();
            Map msg = new HashMap();
            msg.put("console.command", "shutdown");
            
            // 999 filler entries make the message large.
            for (int i = 1; i < 1000; i++) {
                msg.put("KEY_NUMBER_" + i, "VALUE IS YADA YADA " + i);
            }
            log.info("SENDING MESSAGE");
            ucs.sendMessage(msg);

            // Calls getMessage with 10000 and logs whatever it returns.
            Map resp = ucs.getMessage(10000);
            log.info("RESP " + resp);

            Thread.sleep(10000);

            // Starts another listener from the same runnable before the second send, which carries
            // a changed command.
            t = new Thread(r);
            t.start();

            msg.put("console.command", "shutdown2");
            log.info("SENDING MESSAGE 2");
            ucs.sendMessage(msg);

            resp = ucs.getMessage(10000);

            log.info("RESP 2 " + resp);
        }
        catch(Exception ex) {ex.printStackTrace();}
    }
}
