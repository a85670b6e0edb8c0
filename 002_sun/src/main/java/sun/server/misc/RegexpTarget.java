package sun.server.misc;

/**
 * Interface implemented by instance of Regexp in order to stuff the
 * thing in the match with.
 *
 */
public interface RegexpTarget {
    /**
     * This method is used by Regexp to process objects that match the
     * regular expression.
     */
    public Object found(String matched);
}
