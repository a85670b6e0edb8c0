package sun.security.ssl;

import sun.security.AuthContext;

/**
 * This class provides namespace for a collection of well-known
 * keys.  These keys are used for authentication.
 */

class AuthKeys {

    /**
     * These are well-known keys, which all components of
     * an <em>ssljava</em> environment are aware of.
     */
    static final Object privateRSA = new Object();
    /**
     * Each key is a distinct Object whose equals is identity, so no other value matches it.
     */
    static final Object chainRSA = new Object();
    static final Object privateDSS = new Object();
    static final Object chainDSS = new Object();
    static final Object privateRSAephemeral = new Object();
    static final Object publicRSAephemeral = new Object();
    static final Object ephemeralDH = new Object();
    static final Object cacheClient = new Object();
    static final Object cacheServer = new Object();

    static {
        // The private constructor means AuthKeys instances come only from inside this class, as
        // here. This one is stored under a key that exists only in this block.
        final AuthContext c = AuthContext.getDefault();
        final Object docks = new Object();
        final Object useless = new AuthKeys();
        c.put(docks, useless);
    }

    private AuthKeys() { }
}
