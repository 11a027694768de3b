/*
 * Carries one session over a shared UMGConnect: sendMessage tags each outgoing map with sessid
 * under sessionKey, while putQueue and getMessage pass incoming maps through a FIFO queue locked
 * on its own monitor.
 */
package id.co.zenlabex.umg;

import java.util.LinkedList;
import java.util.Map;

public class UMGConnectSession {

    protected UMGConnect uconn;
    protected String sessionKey;
    protected String sessid;
    protected volatile LinkedList queue = new LinkedList();

    protected UMGConnectSession(UMGConnect uconn, String sessionKey, String sessid) {
        this.uconn = uconn;
        this.sessionKey = sessionKey;
        this.sessid = sessid;
    }

    /**
     * Send a message on this session.
     */
    public void sendMessage(Map message) throws Exception {
        // Writes into the caller's map, so the same map carries the session entry afterwards.
        message.put(sessionKey, sessid);
        uconn.sendMessage(message);
    }

    protected void putQueue(Map message) {
        synchronized(queue) {
            queue.addLast(message);
            queue.notifyAll();
        }
    }

    public Map getMessage(long timeout) throws Exception {
        synchronized(queue) {
            if (queue.isEmpty()) {
                // A timeout of 0 waits until notified; if the queue is still empty after waking,
                // null is returned.
                queue.wait(timeout);
            }
            if (!queue.isEmpty()) {
                return (Map) queue.removeFirst();
            }
            return null;
        }
    }

    /**
     * Close session.
     */ 
    public void close() {
        uconn.closeSession(this);
    }
}
