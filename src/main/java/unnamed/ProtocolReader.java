/*
 * Reads a byte stream and splits it into newline-terminated lines. Lines starting with '#' go to
 * the PacketListener as parsed key/value maps, and other lines go as plain strings. After
 * expectBinary, the next bodyLength bytes skip line splitting and arrive in one onBinary call. The
 * work is done by run, either on a new thread or on the caller's thread through start. While
 * reading, run updates lastActivity, which getLastActivity reads under the object lock. When an
 * HttpConnection was given, run also reports progress to ConnectionMonitor and checks it for an
 * abort. Setting closed through cancel ends the loop at its next check.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.io.HttpConnection;

public final class ProtocolReader implements Runnable {

    private final InputStream                  input;

    private final PacketListener               listener;

    private volatile boolean                   closed = false;

    /**
     * Time in milliseconds of the last progress seen. It is set at construction, every 102 bytes
     * and after each complete line.
     */
    private long                               lastActivity = -1;

    /**
     * Volatile so that a switch made by expectBinary is seen by the reading loop.
     */
    private volatile boolean                   inBinary = false;

    private byte[]                             binaryBuffer;

    private int                                binaryCount;

    private Hashtable                          binaryHeaders;

    /**
     * True only when a connection was supplied; it gates every ConnectionMonitor call in run.
     */
    private boolean                            hasConnection = false;

    private final HttpConnection               connection;

    /**
     * Passed to closeStream when the read loop ends, so the listener is told the stream ended.
     */
    private boolean                            notifyOnClose = true;

    public ProtocolReader(InputStream inputStream, PacketListener packetListener, HttpConnection connection) {
        input = inputStream;
        listener = packetListener;
        lastActivity = System.currentTimeMillis();
        if (connection != null) {
            hasConnection = true;
            this.connection = connection;
        } else {
            this.connection = null;
        }
    }

    public final synchronized void cancel(boolean notify) {
        closed = true;
    }

    /**
     * Closes the input, ignoring close errors, and may call onConnectionLost. Both happen only
     * while closed is false, so after cancel neither happens.
     */
    private synchronized void closeStream(boolean notify) {
        if (!closed) {
            try {
                input.close();
            } catch (IOException e) {
            }
            if (notify) {
                listener.onConnectionLost();
            }
        }
    }

    /**
     * A length of zero or less leaves the reader in line mode. Otherwise a buffer of exactly
     * bodyLength bytes is filled by run before onBinary fires.
     */
    public final void expectBinary(int bodyLength, Hashtable headers) {
        if (bodyLength > 0) {
            inBinary = true;
            binaryCount = 0;
            binaryBuffer = new byte[bodyLength];
            binaryHeaders = headers;
        }
    }

    /**
     * Reads either on a new thread or on the calling thread.
     * 
     * @param newThread
     */
    public final void start(boolean newThread) {
        if (newThread) {
            new Thread(this).start();
        } else {
            run();
        }
    }

    public final synchronized long getLastActivity() {
        return lastActivity;
    }

    public final void run() {
        // Bytes are read in 2048-byte chunks. bufferPtr and currentBufferLength mark the unread
        // part, so input.read is called only once a chunk is used up.
        byte[] readBuffer = new byte[2048];
        int bufferPtr = 0;
        int currentBufferLength = 0;
        StringBuffer line = new StringBuffer();
        int nextByte = 0;
        lastActivity = System.currentTimeMillis();
        final ConnectionMonitor connectionMonitor = ConnectionMonitor.getInstance();
        int counter = 0;
        while (nextByte != -1 && !closed) {
            try {
                if (bufferPtr >= currentBufferLength) {
                    currentBufferLength = input.read(readBuffer, 0, readBuffer.length);
                    bufferPtr = 0;
                    if (currentBufferLength == -1) {
                        break;
                    }
                }
                nextByte = readBuffer[bufferPtr++] & 0xff;
                // The abort check runs once per byte. An abort returns without closing the stream
                // or notifying the listener.
                if (hasConnection) {
                    try {
                        connectionMonitor.checkAbort(Thread.currentThread());
                    } catch (AbortException e) {
                        return;
                    }
                }
            } catch (IOException e) {
                // On a read error, an abort closes the stream silently. Any other error closes it
                // and calls onConnectionLost.
                if (hasConnection) {
                    try {
                        connectionMonitor.checkAbort(Thread.currentThread());
                    } catch (AbortException ex) {
                        closeStream(false);
                        return;
                    }
                }
                closeStream(true);
                return;
            }
            if (nextByte != -1) {
                // The post-increment passes 100 only when counter was 101, and counter is then
                // reset to 0. Progress is therefore recorded once every 102 bytes.
                if (counter++ > 100) {
                    counter = 0;
                    synchronized (this) {
                        lastActivity = System.currentTimeMillis();
                    }
                    if (hasConnection) {
                        connectionMonitor.refresh(Thread.currentThread(), connection);
                    }
                }
                // Binary bytes, newlines included, skip line handling. After expectBinary(10, h),
                // the tenth byte triggers onBinary with the buffer and h, and the reader returns
                // to line mode.
                if (inBinary) {
                    // build up binary
                    binaryBuffer[binaryCount++] = (byte) nextByte;
                    if (binaryCount == binaryBuffer.length) {
                        // completed one.
                        listener.onBinary(binaryBuffer, binaryHeaders);
                        inBinary = false;
                        binaryBuffer = null;
                    }
                    continue;
                }
                // Only '\n' ends a line, so a '\r' stays in the text. Empty lines are dropped.
                // Each byte becomes one char with the same value from 0 to 255.
                if (nextByte == '\n') {
                    // process line
                    if (line.length() > 0) {
                        // Header lines are fields of the form key=value, each introduced by '#' or
                        // ';'. For "#a=1;b=2;" the first pass takes keyStart 1, keyEnd 2,
                        // valueStart 3 and valueEnd 4, giving a→1; the next pass gives b→2.
                        if (line.charAt(0) == '#') {
                            String headerLine = line.toString();
                            int ptr = 0;
                            Hashtable headerMap = new Hashtable();
                            int len = headerLine.length();
                            while (ptr < len) {
                                // skip the leading '#' or ';'
                                int keyStart = ptr + 1;
                                // read to =
                                while (ptr < len && headerLine.charAt(ptr) != '=') {
                                    ptr++;
                                }
                                int keyEnd = ptr;
                                int valueStart = ++ptr;
                                // read to ;
                                while (ptr < len && headerLine.charAt(ptr) != ';') {
                                    ptr++;
                                }
                                int valueEnd = ptr;
                                // Parsing stops once any boundary reaches the end of the line. A
                                // pair is stored only when a ';' follows its value.
                                if (keyStart >= len || keyEnd >= len || valueStart >= len || valueEnd >= len) {
                                    break;
                                }
                                // extract key/value pair
                                String key = headerLine.substring(keyStart, keyEnd);
                                String value = headerLine.substring(valueStart, valueEnd);
                                // Values are unescaped through StringUtil, then backquotes become
                                // apostrophes.
                                String decodedValue = StringUtil.unescape(value).replace('`', '\'');
                                headerMap.put(key, decodedValue);
                            }
                            // Once cancelled, the line is still parsed, but the listener is not
                            // called.
                            if (!closed) {
                                listener.onHeaders(headerMap);
                            }
                        } else {
                            if (!closed) {
                                listener.onLine(line.toString());
                            }
                            // Yields after each plain line so that other threads get to run.
                            Thread.yield();
                        }
                        line.delete(0, line.length());
                        synchronized (this) {
                            lastActivity = System.currentTimeMillis();
                        }
                        if (hasConnection) {
                            connectionMonitor.refresh(Thread.currentThread(), connection);
                        }
                    }
                } else {
                    line.append((char) nextByte);
                }
            }
        }
        // Reached at end of stream or after cancel. After cancel, closeStream does nothing.
        closeStream(notifyOnClose);
    }
}
