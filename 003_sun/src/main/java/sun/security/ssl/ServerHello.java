package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

/**
 * This is the SSL V3 handshake message
 */
final
class ServerHello extends HandshakeMessage
{
    byte	v_major;
    byte	v_minor;

    RandomCookie	svr_random;
    SessionId		sessionId;


    byte[]	cipher_suite;

    byte	compression_method;

    protected int messageType ()
    {
	return ht_server_hello;
    }


    ServerHello ()
    {
    }


    /*
     * Construct server_hello structure ... constructed from the input
     * bytes of an SSL handshake message.  Needs version information,
     * a bunch of random bits, a session ID, one cipher suite, and one
     * compression method.
     */
    ServerHello (SSLInputStream s)
	throws IOException
    {
	// Fields are read in the same order that send() writes them.
	v_major = s.getInt8 ();
	v_minor = s.getInt8 ();

	svr_random = new RandomCookie (s);
	sessionId = new SessionId (s.getBytes8 ());

	cipher_suite = new byte [2];
	cipher_suite [0] = s.getInt8 ();
	cipher_suite [1] = s.getInt8 ();

	compression_method = s.getInt8 ();
    }


    /**
     * 2 version bytes, 32 random bytes, 1 session ID length byte, 2 cipher suite bytes and 1
     * compression byte make 38; a 32-byte ID gives 70.
     */
    protected int messageLength ()
    {
	// length includes:  version, random cookie, session ID,
	// cipher suite and compression method.

	return 38 + sessionId.length ();
    }


    /*
     * send a server_hello handshake message ...
     */
    protected void send (SSLOutputStream s) throws IOException
    {

	s.putInt8 (v_major);
	s.putInt8 (v_minor);

	// The order must match the reading constructor and the count in messageLength().
	svr_random.send (s);
	s.putBytes8 (sessionId.getId ());

	s.putInt8 (cipher_suite [0]);
	s.putInt8 (cipher_suite [1]);

	s.putInt8 (compression_method);
    }

    void print (PrintStream p) throws IOException
    {
	p.println ("*** ServerHello, v"
			    + v_major
			    + "." + v_minor);
    }
}
