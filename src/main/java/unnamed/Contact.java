/*
 * Holds a sender's name, used as reply recipient and log label.
 */
package unnamed;

public final class Contact {

    final String name;

    public Contact(String name) {
        this.name = name;
    }
}
