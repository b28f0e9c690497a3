/*
 * Tracks one HTTP connection per thread so that exit can stop them: refresh records a thread's
 * current connection, abortAll marks every recorded thread aborted and closes its connection, and
 * checkAbort throws AbortException for any thread so marked.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class ConnectionMonitor {

    private static final ConnectionMonitor instance    = new ConnectionMonitor();

    private final Hashtable                connections = new Hashtable();

    private final Vector                   aborted     = new Vector();

    public static ConnectionMonitor getInstance() {
        return instance;
    }

    public final synchronized void refresh(Thread thread, HttpConnection connection) {
        // Threads are keys by identity, so a second refresh from the same thread replaces its
        // earlier connection.
        connections.put(thread, connection);
    }

    public final synchronized void checkAbort(Thread thread) throws AbortException {
        if (aborted.contains(thread)) {
            throw new AbortException();
        }
    }

    /** Marks each kept thread aborted and closes its connection apart: a close waits for a read under way. */
    public final synchronized void abortAll() {
        for (Enumeration e = connections.keys(); e.hasMoreElements();) {
            Thread thread = (Thread) e.nextElement();
            aborted.addElement(thread);
            final HttpConnection connection = (HttpConnection) connections.get(thread);
            new Thread() {
                public void run() {
                    try {
                        connection.close();
                    } catch (IOException ex) {
                    }
                }
            }.start();
        }
        // The threads stay in aborted, so their later checkAbort calls still throw, while a second
        // abortAll finds nothing left to close.
        connections.clear();
    }
}
