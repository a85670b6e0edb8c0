package sun.security;

/**
 * Export control import/export classification.
 */

public class ExportControl {

    // true means it's unControlled
    public final static boolean isUnControlled = true;
}
