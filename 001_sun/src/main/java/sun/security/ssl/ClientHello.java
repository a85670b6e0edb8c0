package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

/**
 * Client's opening handshake message, either parsed from a stream or built for sending.
 */
final
class ClientHello extends HandshakeMessage
{
    protected int messageType() {
	return ht_client_hello;
    }
    // PROTOCOL VERSION  0x0300 for SSLv3.0 (3,0)
    byte		v_major;
    byte		v_minor;

    // RANDOM
    RandomCookie	clnt_random;

    // SESSION_ID 0 up to 32 bytes..
    byte		session_id [];

    // CIPHER_SUITES N (>=2, even) - byte pairs
    byte		cipher_suites [];

    // COMPRESSION_METHODS
    byte		compression_methods [];

    /**
     * 38 = 2 version + 32 random + 1 + 2 + 1 length prefixes. With an empty session id, 10 suite
     * bytes and 1 compression method, the length is 38+0+10+1 = 49.
     */
    protected int messageLength()
    {
	// 2 bytes version + 32 bytes random
	// + 1 byte: session_id length, field itself  0..32 bytes
	// + 2 bytes: N followed by that many cipher suites
	// + 1 byte: M followed by that many compression methods
	return 38 + session_id.length
	      + cipher_suites.length
	      + compression_methods.length;
    }

    ClientHello(SSLInputStream s) throws IOException
    {
	v_major = s.getInt8();
	v_minor = s.getInt8();
	clnt_random = new RandomCookie(s);
	session_id = s.getBytes8();
	cipher_suites = s.getBytes16();
	compression_methods = s.getBytes8();
    }

    /**
     * Leaves session_id and cipher_suites null; fill them before messageLength or send.
     */
    ClientHello(Random generator)
    {
	v_major = 3;
	v_minor = 0;

	clnt_random = new RandomCookie(generator);

	// a single null compression method
	compression_methods = new byte[1];
    }

    /**
     * Field order must match the parsing constructor and messageLength.
     */
    protected void send(SSLOutputStream s) throws IOException
    {
	s.putInt8(v_major);
	s.putInt8(v_minor);
	clnt_random.send(s);
	s.putBytes8(session_id);
	s.putBytes16(cipher_suites);
	s.putBytes8(compression_methods);
    }

    void print(PrintStream s) throws IOException
    {
	s.println("*** ClientHello, v" + v_major + "." + v_minor);
    }
}
