package sun.server.util;

/**
 * Writes data items, one after another, to a stream.
 */
public interface DBDataEncoder {

    /**
     * Writes one item.
     */
    public abstract void write(String item);
}
