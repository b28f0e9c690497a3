/*
 * Pairs a sender with text; ChatController keeps the latest as reply target.
 */
package unnamed;

public final class Message {

    final Contact contact;

    final String  text;

    public Message(Contact contact, String text) {
        this.contact = contact;
        this.text = text;
    }
}
