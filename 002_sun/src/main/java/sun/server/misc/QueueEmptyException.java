package sun.server.misc;

/**
 * Indicate that the queue is empty.
 *
 */
public class QueueEmptyException extends Exception {
}
