package sun.security.ssl;

import java.util.Date;
import java.util.Enumeration;

import sun.server.misc.Cache;
import sun.security.AuthContext;
import sun.security.x509.X509Cert;

/**
 * Caches session-specific security attributes ... representing an instance
 * (or associate) of a security handshake.  It also supports session
 * resumption through a server-side cache of sessions keyed by Session ID.
 */
public final class Session
{

    private SessionId		sessionId;
    private X509Cert		peerCerts [];
    private byte		compressionMethod;
    private CipherSpec		cipherSpec;
    private byte		masterSecret [];
    private Date creationDate=new Date();
    private Date lastUsedDate;

    private static final boolean dbg_session = false;


    // session state
    private static final byte compression_null = 0;

    private static boolean defaultRejoinable = true;

    /**
     * Package-private constructor used ONLY by SSL
     */
    Session()
    {
	// An empty ID, so this session is never rejoinable or cached.
	this (new CipherSpec (), new SessionId (false));
    }

    Session (CipherSpec spec)
    {
	this (spec, new SessionId (defaultRejoinable));
    }

    /*
     * Use session ID to set up new session.
     */
    Session (CipherSpec cipherSpec, SessionId sessionId)
    {
	this.sessionId = sessionId;
	peerCerts = null;
	compressionMethod = compression_null;
	this.cipherSpec = cipherSpec;
	masterSecret = null;
    }


    /**
     * Package-private method used ONLY by SSL
     */
    void setMasterSecret (byte masterSecret [])
    {
	// Only the first secret is kept; later calls are ignored until invalidate() clears it.
	if (this.masterSecret == null)
	    this.masterSecret = masterSecret;
    }

    byte[] getMasterSecret ()
    {
	return masterSecret;
    }

    void setPeerCerts (X509Cert peerCerts [])
    {
	// Only the first chain is kept; later calls are ignored.
	if (this.peerCerts == null)
	    this.peerCerts = peerCerts;
    }


    /**
     * Package-private method used ONLY by SSL
     */
    boolean isRejoinable ()
    {
	// The ID is null after invalidate() and empty when created non-rejoinable.
	if (sessionId == null || sessionId.length () == 0) {
	    return false;
	}
	return true;
    }

    /**
     * Return the session ID for this session ...
     * @return the Session ID.  If null, the session is not rejoinable
     */
    public SessionId getId ()
	{ return sessionId; }

    /**
     * Package-private method used ONLY by SSL to get cipher spec
     */
    CipherSpec getCipherSpec ()
	{ return cipherSpec; }

    /**
     * Return the name of the cipher suite associated with this
     * session.
     *
     * @return the name of the cipher suite negotiated for this session
     */ 
    public String getCipherSuite ()
	{ return cipherSpec.toString (); }

    /**
     * Package-private method used ONLY by SSL to get the compression method
     */
    byte getCompression ()
	{ return compressionMethod; }


    boolean equals (SessionId id)
    {
	// An invalidated session matches no ID.
	if (sessionId == null || !sessionId.equals (id))
	    return false;
	return true;
    }


    /**
     * Returns the cert chain associated with the peer who's
     * validated the session.
     *
     * @return the cert chain
     */ 
    public X509Cert [] getPeerCertificateChain ()
	throws SSLPeerUnverified
    {
	if (peerCerts != null)
	    return peerCerts;
	throw new SSLPeerUnverified ("peer not authenticated");
    }


    /**
     * Returns the time this Session was created.
     *
     * @return the "current" system time when the session was created
     */ 
    public Date getCreationDate ()
	{ return creationDate; }


    /**
     * Returns the time this Session was last used for a connection.
     *
     * @return the "current" system time when the session was last used for a connection
     */ 
    public Date getLastUsedDate ()
    {
	// A session never put in the server cache reports its creation time.
	if (lastUsedDate != null) {
	    return lastUsedDate;
	}
	return creationDate;
    }


    /**
     * Dump the master secret and the Session ID for this Session.
     * If resumption is attempted later, a new session will be needed.
     */ 
    public synchronized void invalidate ()
    {
	// The session is not taken out of any server cache here, but it can no longer be matched by ID
	// or cached again.
	masterSecret = null;
	sessionId = null;
    }


    private static Cache getServerSessionCache (AuthContext context, boolean create)
    {
	Cache cache;
	
	// A null context is rejected even on lookups.
	if (context == null) {
	    throw new IllegalArgumentException("null auth context");
	}
	
	// The cache is made on demand, and only when create is true; lookups never add one to the
	// context.
	if ((cache = (Cache)context.get(AuthKeys.cacheServer)) == null && create) {
	    cache = new Cache ();
	    context.put (AuthKeys.cacheServer, cache);
	}

	return cache;
    }


    static void cacheServerSession (Session s, AuthContext context)
    {
	// Sessions with a null or empty ID are not cached.
	if (s.isRejoinable ()) {
	    // Set before the put so a cached session always has a last-used time.
	    s.lastUsedDate = new Date ();
	    getServerSessionCache (context, true).put (s.getId (), s);
	}
    }
	

    /**
     * Retrieve a session by Session ID.
     *
     * @param id the Session ID
     * @param context the auth context holding the server session cache
     */ 
    public static Session getServerSession (SessionId id, AuthContext context)
    {
	Cache	cache = getServerSessionCache (context, false);

	// Null when no session was ever cached in this context or the ID is unknown.
	if (cache != null)
	    return (Session)cache.get (id);
	else
	    return null;
    }


    /**
     * Enumerates the Session IDs for the sessions that the
     * specified auth context knows about.
     *
     * @param context the auth context holding the server session cache
     */ 
    public static Enumeration listServerSessionIds (AuthContext context)
    {
	Cache	cache = getServerSessionCache (context, false);

	// Null, not an empty enumeration, when no cache exists yet.
	if (cache != null)
	    return cache.keys();
	else
	    return null;
    }

    public String toString ()
    {
	return "[SSLv3 session:  "
	    + "ID = " + sessionId
	    + ", Cipher Suite = " + getCipherSuite ()
	    + "]";
    }
}
