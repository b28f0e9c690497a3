/*
 * Carries a numeric type and text to ChatController.handleEvent, which acts only on types 4, 6 and
 * 8.
 */
package unnamed;

public final class ChatEvent {

    private final int    type;

    private final String text;

    public ChatEvent(Object source, int type, String text) {
        this.type = type;
        this.text = text;
    }

    public final int getType() {
        return type;
    }

    public final String getText() {
        return text;
    }
}
