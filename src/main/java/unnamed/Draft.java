/*
 * Mutable draft holder; text starts empty, so the first edit opens blank.
 */
package unnamed;

public final class Draft {

    String text = "";
}
