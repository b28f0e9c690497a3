/*
 * Callbacks ChatController implements and hands to the reader: parsed headers, plain lines, binary
 * payloads, and loss of the connection.
 */
package unnamed;

import java.util.Hashtable;

public interface PacketListener {

    void onHeaders(Hashtable headers);

    void onLine(String line);

    void onBinary(byte[] data, Hashtable headers);

    void onConnectionLost();
}
