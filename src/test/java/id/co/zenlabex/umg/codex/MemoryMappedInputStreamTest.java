/*
 * Checks MemoryMappedInputStream's look-ahead: getBytes reads ahead and records a mapped region,
 * pushBack returns bytes to the stream, skip and resetMap move within or past that region, and a
 * timed getBytes answers null.
 */
package id.co.zenlabex.umg.codex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class MemoryMappedInputStreamTest {

    @Test
    public void readsAheadPushesBackAndSkips() throws Exception {
        MemoryMappedInputStream in = new MemoryMappedInputStream(new ByteArrayInputStream("HELLOWORLD".getBytes()));
        assertEquals("HELLO", new String(in.getBytes(5), 0, 5));
        assertEquals(5, in.getMapLength());
        // Putting back the last 2 of the 5 mapped bytes makes the next reads L, O, then W.
        in.pushBack(2);
        assertEquals('L', in.read());
        assertEquals('O', in.read());
        assertEquals('W', in.read());

        // After reading up to W, skip(5) lands on W again, at index 5, so the count runs from the
        // start of the map, not from the last byte read.
        in.skip(5);
        assertEquals("WOR", new String(in.getBytes(3), 0, 3));
        in.resetMap();
        assertEquals("LD", new String(in.getBytes(2), 0, 2));
    }

    @Test
    public void getBytesAnswersNullWhenTheTimeRunsOut() throws Exception {
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Socket client = new Socket(server.getInetAddress(), server.getLocalPort());
        Socket peer = server.accept();
        try {
            client.setSoTimeout(50);
            // The peer never writes, so with a 50 ms socket timeout getBytes(1, 300) must give up
            // within its 300 ms and answer null rather than throw.
            assertNull(new MemoryMappedInputStream(client.getInputStream()).getBytes(1, 300));
        } finally {
            client.close();
            peer.close();
            server.close();
        }
    }
}
