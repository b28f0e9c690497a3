/*
 * Checked exception that checkAbort throws for a thread abortAll has marked.
 */
package unnamed;

public final class AbortException extends Exception {
}
