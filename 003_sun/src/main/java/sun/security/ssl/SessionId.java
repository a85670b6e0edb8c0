package sun.security.ssl;

/**
 * The Session ID, used to resume a session.
 *
 * @see Session
 */
public final class SessionId
{

    private byte	sessionId [];


    // used to create new Session IDs
    SessionId (boolean rejoinable)
    {
	// Non-rejoinable sessions get a zero-length ID, which isRejoinable() treats as not resumable.
	if (rejoinable)
	    sessionId = (new RandomCookie
			    (CipherSpec.generator)).random_bytes;
	else
	    sessionId = new byte [0];
    }

    /**
     * Wraps a previously established session ID.
     *
     * @param sessionId previously "established" session ID
     */
    SessionId (byte sessionId [])
	{ this.sessionId = sessionId; }


    /**
     * Returns the length of the session ID, for comparing and
     * encoding.
     */
    int length ()
	{ return sessionId.length; }

    /**
     * Returns a copy of the session ID
     */
    byte[] getId ()
	{ return (byte []) sessionId.clone(); }

    /**
	 * Returns the session ID in string form
     */
    public String toString ()
    {
    	int length = sessionId.length;
		StringBuffer s = new StringBuffer (10 + 2 * length);
		s.append(new StringBuffer("Length=").append(length).toString());
		s.append("; ");

		// Each byte is printed as unsigned decimal with no separator; bytes {1, -1} give
		// "Length=2; 1255".
		for (int i = 0; i < length; i++)
	    	s.append(0xff & sessionId[i]);

		return s.toString();
    }

    /**
	 *
	 * Returns the hash code.
	 *
     */
    public int hashCode ()
    {
		// Sums signed bytes; equal IDs always give equal sums, as equals() requires.
		int h = 0;
		for (int i = 0; i < sessionId.length; i++)
	    	h += sessionId [i];
		return h;
    }

    public boolean equals (Object obj)
    {
    	if (!(obj instanceof SessionId))
	    return false;
	// Compares against a copy of the other ID.
	byte	b [] = ((SessionId)obj).getId ();

	if (b.length != sessionId.length)
	    return false;
	for (int i = 0; i < sessionId.length; i++)
	    if (b [i] != sessionId [i])
		return false;
	return true;
    }
}
