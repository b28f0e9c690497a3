/*
 * Drives the chat: connect opens the user's stream and hands it to a ProtocolReader with this
 * object as listener, and the listener callbacks add lines and pictures to the UiManager log and
 * keep the latest text message as the reply target. Key presses fill and show the ComposeBox,
 * whose events post a reply or the status, each on its own thread, or save the draft. A failed
 * connect or post shows the connection-lost text.
 */
package unnamed;

import com.ebuddy.messenger.AppMIDlet;
import com.ebuddy.messenger.Resources;
import com.ebuddy.messenger.UiManager;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public final class ChatController implements PacketListener {

    /** The user's stream; a post adds its recipient. */
    private final String     url        = Resources.getInstance().getProperty("server") + "?user="
                                                + Resources.getInstance().getProperty("user");

    private final ComposeBox composeBox = new ComposeBox(this, UiManager.getInstance().getCanvas());

    private final Draft      draft      = new Draft();

    private Message          message;

    private ProtocolReader   reader;

    public final void connect() {
        try {
            HttpConnection connection = (HttpConnection) Connector.open(url);
            reader = new ProtocolReader(connection.openInputStream(), this, connection);
            reader.start(true);
        } catch (IOException e) {
            onConnectionLost();
        }
    }

    public final void keyPressed(int keyCode, boolean fire) {
        String name = "";
        String text = "";
        // Codes -6 and -7 are negative, so neither appends a character; -6 refills the box from
        // the saved draft.
        if (keyCode == -6) {
            composeBox.editDraft(draft);
            text = draft.text;
        } else if (keyCode == -7) {
            composeBox.setMode(2);
        } else if (message != null && (fire || keyCode > 0)) {
            name = message.contact.name;
            composeBox.compose(message, message.contact, name);
        } else {
            return;
        }
        composeBox.setTickerText(name);
        composeBox.setString(text);
        if (keyCode > 0) {
            composeBox.appendText(String.valueOf((char) keyCode));
        }
        Display.getDisplay(AppMIDlet.getInstance()).setCurrent(composeBox);
    }

    public final void handleEvent(ChatEvent event) {
        // Type 4 posts the text to the box's recipient, 6 stores it as the draft without posting,
        // and 8 posts it as status.
        if (event.getType() == 4) {
            post(composeBox.getRecipient(), event.getText());
        } else if (event.getType() == 6) {
            composeBox.getDraft().text = event.getText();
        } else if (event.getType() == 8) {
            post(null, event.getText());
        }
    }

    /** Posts a message to the recipient, or the user's status where there is none. */
    private void post(final String recipient, final String text) {
        // The blocking HTTP round trip runs on its own thread, off the thread that delivered the
        // event.
        new Thread() {
            public void run() {
                try {
                    // With url ending user=alice and recipient bob, this opens
                    // ...user=alice&to=bob; a status post keeps the bare url.
                    HttpConnection connection = (HttpConnection) Connector.open(url + (recipient == null ? "" : "&to=" + recipient));
                    connection.setRequestMethod(HttpConnection.POST);
                    OutputStream out = connection.openOutputStream();
                    out.write(text.getBytes("UTF-8"));
                    out.close();
                    int code = connection.getResponseCode();
                    connection.close();
                    // A reply other than 200 takes the same path as an I/O failure.
                    if (code != HttpConnection.HTTP_OK) {
                        throw new IOException();
                    }
                    if (recipient != null) {
                        show("> " + recipient + ": " + text);
                    }
                } catch (IOException e) {
                    onConnectionLost();
                }
            }
        }.start();
    }

    private void show(Object item) {
        UiManager.getInstance().add(item);
    }

    public final void onHeaders(Hashtable headers) {
        String length = (String) headers.get("length");
        if (length != null) {
            // A length header means a picture of that many bytes follows; the headers are passed
            // on so onBinary can label it with the sender.
            reader.expectBinary(Integer.parseInt(length), headers);
        } else {
            message = new Message(new Contact((String) headers.get("from")), (String) headers.get("text"));
            show(message.contact.name + ": " + message.text);
        }
    }

    public final void onLine(String line) {
        show(line);
    }

    public final void onBinary(byte[] data, Hashtable headers) {
        show(headers.get("from") + ":");
        show(Image.createImage(data, 0, data.length));
    }

    public final void onConnectionLost() {
        show(Resources.getInstance().getText("%TXT_CONNECTION_LOST%"));
    }
}
