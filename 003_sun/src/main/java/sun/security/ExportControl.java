package sun.security;

//
// Export control status.
//
public interface ExportControl {
    /**
     * True if APIs defined within and included by this interface are
     * not export controlled.
     */
    public static final boolean isUnControlled = true;
}
