package sun.server.misc;

/**
 * Indicate that the queue is full.
 *
 */
public class QueueFullException extends Exception {
}
