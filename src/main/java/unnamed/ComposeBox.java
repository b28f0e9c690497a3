/*
 * Provides a text-entry screen that hands its text to a ChatController as a ChatEvent when a
 * command is chosen, then returns to the screen shown before it. The mode field is set by compose,
 * editDraft or setMode before the user acts. It picks which pair of event codes the send and back
 * commands produce. It also sets the text limit: 1024, 8000 or 420 characters.
 */
package unnamed;

import com.ebuddy.messenger.AppMIDlet;
import com.ebuddy.messenger.Resources;
import com.ebuddy.messenger.UiManager;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.Ticker;

public final class ComposeBox extends TextBox implements CommandListener {

    private final Command sendCommand;

    private final Command backCommand;

    private Ticker        ticker;

    private ChatController    chatListener;

    private Displayable   previous;

    private String        recipient;

    private Contact       contact;

    private Message       message;

    private Draft         draft;

    private int           mode;

    static {
        String platform = Resources.getInstance().getProperty("device");
        if (DeviceInfo.isEnabled()) {
            platform.startsWith("nokia");
        }
    }

    public ComposeBox(ChatController listener, Displayable previous) {
        // Starts with a 1024-character limit and any input allowed, the same limit compose sets
        // again later.
        super("Compose", null, 1024, TextField.ANY);
        chatListener = listener;
        this.previous = previous;
        mode = 0;
        setCommandListener(this);
        final Resources language = Resources.getInstance();
        sendCommand = new Command(language.getText("%TXT_SEND%"), Command.OK, 1);
        backCommand = new Command(language.getText("%TXT_BACK%"), Command.BACK, 2);
        addCommand(backCommand);
        addCommand(sendCommand);
        // An empty ticker is installed now so that setTickerText only has to change its string.
        ticker = new Ticker("");
        setTicker(ticker);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == null) {
            chatListener.handleEvent(new ChatEvent(null, 2, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
        } else if (c == null) {
            chatListener.handleEvent(new ChatEvent(null, 3, null));
            Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
        }
        // The text is read before dispatch. A null read becomes an empty string, and backquotes
        // turn into apostrophes, so "it`s" is sent as "it's".
        String composed = getString();
        if (composed == null) {
            composed = "";
        }
        composed = composed.replace('`', '\'');
        // Mode 0 sends codes 4 and 5, mode 1 sends 6 and 7, and mode 2 sends 8 and 9. Only send
        // carries the text. With any other mode value, no event is sent and the screen stays
        // current.
        if (mode == 0) {
            if (c == sendCommand) {
                chatListener.handleEvent(new ChatEvent(null, 4, composed));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
            } else if (c == backCommand) {
                chatListener.handleEvent(new ChatEvent(null, 5, null));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
            }
        } else if (mode == 1) {
            if (c == sendCommand) {
                chatListener.handleEvent(new ChatEvent(null, 6, composed));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
            } else if (c == backCommand) {
                chatListener.handleEvent(new ChatEvent(null, 7, null));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
            }
        } else if (mode == 2) {
            if (c == sendCommand) {
                chatListener.handleEvent(new ChatEvent(null, 8, composed));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
            } else if (c == backCommand) {
                chatListener.handleEvent(new ChatEvent(null, 9, null));
                Display.getDisplay(AppMIDlet.getInstance()).setCurrent(previous);
            }
        }
        // Runs after every command, whatever the mode, and puts the application canvas back into
        // full-screen mode.
        UiManager.getInstance().getCanvas().setFullScreenMode(true);
    }

    /**
     * Appends to the current content. TextBox.setString throws IllegalArgumentException if the
     * result is longer than the current maximum size.
     */
    public final void appendText(String appended) {
        String text = getString();
        text += appended;
        setString(text);
    }

    public final void setTickerText(String string) {
        ticker.setString(string);
    }

    /**
     * Switches to draft editing. It clears the message context so that send yields event 6, and it
     * raises the limit to 8000 characters.
     */
    public final void editDraft(Draft draft) {
        this.draft = draft;
        message = null;
        contact = null;
        recipient = null;
        mode = 1;
        setMaxSize(8000);
    }

    public final Draft getDraft() {
        return draft;
    }

    /**
     * Sets the message context for mode 0, where send yields event 4, and drops any draft.
     */
    public final void compose(Message message, Contact contactRef, String activeRecipient) {
        this.message = message;
        contact = contactRef;
        recipient = activeRecipient;
        draft = null;
        mode = 0;
        // Lowering the limit to 1024 makes TextBox truncate any longer text left from draft
        // editing.
        setMaxSize(1024);
    }

    public final String getRecipient() {
        return recipient;
    }

    public final Contact getContact() {
        return contact;
    }

    /**
     * @return the message
     */
    public final Message getMessage() {
        return message;
    }

    /**
     * Selects mode 2, where send yields event 8, with a 420-character limit.
     */
    public final void setMode(int mode_) {
        mode = 2;
        setMaxSize(420);
    }
}
