/*
 * Tests UMGConnect against a loopback host run on a background thread, which decodes MapCodex maps
 * from each connection and echoes each one back with response=OK. Tests open sessions on one
 * shared connection, send maps and check which session receives which reply, along with duplicate
 * ids, an unreachable host, reconnecting, closing and large maps. The host thread and the tests
 * share the latest accepted socket and the accept count through volatile fields. The After step
 * closes the client, the server socket and that accepted socket, and the resulting exceptions end
 * both of the host thread's loops.
 */
package id.co.zenlabex.umg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import id.co.zenlabex.umg.codex.MapCodex;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UMGConnectTest {
    static final String SID = "sid";

    ServerSocket server;
    volatile Socket accepted;
    volatile int accepts;
    UMGConnect uc;

    /**
     * Host that answers each map with response=OK; "reply-sid" replaces the session id of the answer.
     */
    @Before
    public void startHost() throws Exception {
        // Port 0 takes any free port, and binding to loopback keeps the host local.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        new Thread() {
            public void run() {
                MapCodex mcodex = new MapCodex();
                try {
                    while (true) {
                        // Each new connection overwrites accepted, so a test can reach only the
                        // latest link.
                        Socket sock = accepted = server.accept();
                        // Only this thread writes the count; tests poll it through awaitAccepts.
                        accepts++;
                        try {
                            InputStream in = sock.getInputStream();
                            OutputStream out = sock.getOutputStream();
                            ByteBuffer ibuf = ByteBuffer.allocate(200000);
                            int len;
                            // Each read appends after bytes left over from an incomplete map; end
                            // of stream, or a full buffer giving 0, ends this connection's loop.
                            while ((len = in.read(ibuf.array(), ibuf.position(), ibuf.remaining())) > 0) {
                                ibuf.position(ibuf.position() + len);
                                ibuf.flip();
                                Map msg = new LinkedHashMap();
                                int p = ibuf.position();
                                // p marks the start of the first map not yet decoded; readMap
                                // answering false means the rest is incomplete, so the loop stops
                                // and waits for more bytes.
                                while (ibuf.hasRemaining() && mcodex.readMap(ibuf, msg)) {
                                    String replySid = (String) msg.remove("reply-sid");
                                    // An empty reply-sid strips the session id so the answer
                                    // belongs to no session, while a non-empty one sends the
                                    // answer to that id.
                                    if (replySid != null && replySid.length() == 0) msg.remove(SID);
                                    else if (replySid != null) msg.put(SID, replySid);
                                    msg.put("response", "OK");
                                    ByteBuffer obuf = ByteBuffer.allocate(200000);
                                    mcodex.writeMap(obuf, msg);
                                    out.write(obuf.array(), 0, obuf.position());
                                    // readMap fills the map it is given, so each reply needs a new
                                    // map.
                                    msg = new LinkedHashMap();
                                    p = ibuf.position();
                                }
                                // Going back to p keeps only an incomplete map's bytes; compact
                                // then moves them to the front so the next read appends to them.
                                ibuf.position(p);
                                ibuf.compact();
                            }
                        } catch (Exception closed) {
                        }
                        // After a read error or end of stream the socket is closed and the outer
                        // loop accepts the next connection, which is how reconnects become
                        // visible.
                        sock.close();
                    }
                } catch (Exception stopped) {
                }
            }
        }.start();
        // SID is the map key under which replies carry the session id, as the assertions on
        // reply.get(SID) show.
        uc = new UMGConnect(server.getInetAddress().getHostAddress(), server.getLocalPort(), SID);
    }

    @After
    public void stop() throws Exception {
        uc.close();
        // Closing the server socket makes accept throw, which ends the host thread.
        server.close();
        if (accepted != null) accepted.close();
    }

    void awaitAccepts(int count) throws Exception {
        // Polls at most 100 times at 100 ms, about ten seconds, and returns without failing if the
        // count is never reached.
        for (int i = 0; accepts < count && i < 100; i++) Thread.sleep(100);
    }

    Map message(String key, Object value) {
        Map msg = new HashMap();
        msg.put(key, value);
        return msg;
    }

    @Test
    public void sessionsGetOnlyTheirOwnReplies() throws Exception {
        UMGConnectSession one = uc.open();
        UMGConnectSession two = uc.open();
        // Session two sends first, so one's reply arrives second yet is read first, showing
        // routing by session id rather than by arrival order.
        two.sendMessage(message("field", "two"));
        one.sendMessage(message("field", "one"));

        Map reply = one.getMessage(5000);
        assertEquals("one", reply.get("field"));
        assertEquals("OK", reply.get("response"));
        assertEquals(one.sessid, reply.get(SID));
        assertEquals("two", two.getMessage(5000).get("field"));
        // Short 300 ms waits show that neither session got an extra reply.
        assertNull(one.getMessage(300));
        assertNull(two.getMessage(300));
    }

    @Test
    public void repliesToNoOpenSessionAreDropped() throws Exception {
        UMGConnectSession session = uc.open();
        // This echo comes back with an id no session holds, and the next one with no id at all;
        // neither may reach the session.
        Map unknown = message("reply-sid", "unknown");
        unknown.put("badsid", "1");
        session.sendMessage(unknown);
        Map none = message("reply-sid", "");
        none.put("nosid", "1");
        session.sendMessage(none);
        assertNull(session.getMessage(1000));

        UMGConnectSession closed = uc.open("closed");
        closed.close();
        closed.sendMessage(message("field", "x"));
        // A reply to a closed session id is dropped, so nothing arrives.
        assertNull(closed.getMessage(1000));

        session.sendMessage(message("field", "after"));
        Map reply = session.getMessage(5000);
        assertEquals("after", reply.get("field"));
        // Three keys are field, response and the session id, so nothing from the dropped replies
        // leaked into this one.
        assertEquals(3, reply.size());
    }

    @Test
    public void duplicateSessionIdThrows() {
        uc.open("S1");
        try {
            uc.open("S1");
            fail();
        } catch (RuntimeException expected) {
            assertTrue(expected.getMessage().startsWith("Duplicate session id"));
        }
    }

    @Test(timeout = 10000)
    public void sendToUnreachableHostThrowsAfterItsDeadline() throws Exception {
        // Binding and then closing a socket yields a loopback port where nothing listens, so
        // connecting is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        UMGConnect unreachable = new UMGConnect(closed.getInetAddress().getHostAddress(), closed.getLocalPort(), SID);
        try {
            // The test's 10 second timeout bounds how long sendMessage may keep trying before it
            // throws.
            unreachable.open("S1").sendMessage(message("field", "x"));
            fail();
        } catch (Exception expected) {
        } finally {
            unreachable.close();
        }
    }

    @Test
    public void reconnectsAfterTheHostDropsTheLink() throws Exception {
        UMGConnectSession session = uc.open();
        awaitAccepts(1);
        // Dropping the host side forces UMGConnect to connect again; the second accept shows that
        // it did so before the send.
        accepted.close();
        awaitAccepts(2);
        session.sendMessage(message("field", "again"));
        assertEquals("again", session.getMessage(5000).get("field"));
    }

    @Test
    public void closeEndsTheLink() throws Exception {
        uc.open();
        awaitAccepts(1);
        uc.close();
        // accepted becomes closed only once the host thread sees end of stream, so this waits
        // about five seconds for the client's close to reach it.
        for (int i = 0; !accepted.isClosed() && i < 50; i++) Thread.sleep(100);
        assertTrue(accepted.isClosed());
    }

    @Test
    public void largeMapGrowsTheBuffersAndComesBackWhole() throws Exception {
        UMGConnectSession session = uc.open();
        Map msg = new HashMap();
        // 1000 entries of about 36 characters each make one map of tens of kilobytes.
        for (int i = 0; i < 1000; i++) {
            msg.put("KEY_NUMBER_" + i, "VALUE IS YADA YADA " + i);
        }
        session.sendMessage(msg);
        Map reply = session.getMessage(5000);
        // The echo only adds response=OK, so the reply must equal the sent map plus that entry.
        msg.put("response", "OK");
        assertEquals(msg, reply);
    }
}
