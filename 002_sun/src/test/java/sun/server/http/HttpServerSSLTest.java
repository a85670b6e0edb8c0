/*
 * Runs the sample server's HTTP handler over this package's SSL sockets, with a 512-bit
 * self-signed certificate and its key written to a temporary key store and loaded into the shared
 * parameters with transport ssl. serve() accepts one connection on a fresh SSL server socket from
 * listen() and hands it to a new handler on its own thread; each test connects and then joins that
 * thread. The tests check which cipher suite the client ends up with, that a hello offering no
 * enabled suite gets a fatal alert, and that a record altered in transit fails its MAC.
 */
package sun.server.http;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.security.jsafe.KeyStore;
import sun.security.ssl.CertChain;
import sun.security.ssl.SSLServerSocket;
import sun.security.ssl.SSLSocket;
import sun.security.x509.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;
import sun.server.misc.ExProperties;

/**
 * The server of the sample root with server.transport=ssl and a key store made as the site
 * certificate makes it; each connection comes from the SSL server socket Server.run() opens and
 * goes to a handler, as the accept loop hands it.
 */
public class HttpServerSSLTest {
    /**
     * Removed after the class, together with the key store written into it.
     */
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Expected body of /index.html in the sample root, compared byte for byte.
     */
    static final String INDEX = "<HTML><HEAD><TITLE>Welcome</TITLE></HEAD>\n<BODY><H1>Welcome</H1>\n"
	+ "The server is running. See the <A HREF=\"icons/\">icons</A>.\n</BODY></HTML>\n";

    @BeforeClass
    public static void build() throws Exception {
	CertAndKeyGen certGen = new CertAndKeyGen("MD5withRSA");
	certGen.generate(512);
	// Self-signed, so the chain stored below holds one certificate.
	X509Cert cert = certGen.getSelfCert(new X500Name("localhost", "unit", "org", "US"), 3600);
	String keys = new File(tmp.getRoot(), "keys").getPath();
	new KeyStore(certGen.getPrivateKey(), new CertChain(new X509Cert[] { cert })).store(keys);
	ExProperties props = new ExProperties();
	// Starts from the sample root's own settings, found relative to the working directory, and
	// changes only the transport and the key file.
	props.load("server_root/admin/httpd.properties");
	props.put("server.transport", "ssl");
	props.put("server.keys", keys);
	// Loaded into the shared parameters, so listen() and every handler see ssl and the new key
	// store.
	SampleServer.params().load(props);
    }

    // accepts one connection, with the given suites enabled (null: all), and hands it to a handler
    static Thread serve(final SSLServerSocket ss, final String suites[]) {
	Thread t = new Thread() {
	    public void run() {
		try {
		    // Only one connection is taken; the listener is closed right after it.
		    SSLSocket s = (SSLSocket) ss.accept();
		    ss.close();
		    if (suites != null)
			s.setEnabledCipherSuites(suites);
		    ((HttpServerHandler) SampleServer.server().createHandler()).handleConnection(s);
		} catch (Exception e) {
		    e.printStackTrace();
		}
	    }
	};
	t.start();
	return t;
    }

    static SSLServerSocket listen() throws Exception {
	HttpServerParameters params = SampleServer.params();
	// Fails early if build() did not switch the transport.
	assertEquals("ssl", params.getTransport());
	// Port 0 gives a free port, with a backlog of 1, using the chain and key read from the key
	// store.
	return new SSLServerSocket(0, 1, params.getCertChain(), params.getPrivateKey());
    }

    static String readAll(InputStream in) throws Exception {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Reads byte by byte until end of stream, which arrives only when the server closes the
	// connection.
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	// ISO-8859-1 maps each byte to one char, so the text matches the bytes exactly.
	return out.toString("ISO-8859-1");
    }

    @Test
    public void clientGetsTheFileOverRc4128Rc440AndNull() throws Exception {
	// Round i limits the server to suites[i] (null: all) and expects the negotiated suite to end
	// with active[i]; with all enabled, RC4 128 with SHA is the one chosen.
	String suites[][] = { null, { "SSL_RSA_EXPORT_WITH_RC4_40_MD5" }, { "SSL_RSA_WITH_NULL_MD5" } };
	String active[] = { "_WITH_RC4_128_SHA", "_WITH_RC4_40_MD5", "_WITH_NULL_MD5" };
	for (int i = 0; i < suites.length; i++) {
	    SSLServerSocket ss = listen();
	    Thread t = serve(ss, suites[i]);
	    SSLSocket client = new SSLSocket("127.0.0.1", ss.getLocalPort());
	    OutputStream out = client.getOutputStream();
	    out.write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
	    out.flush();
	    String r = readAll(client.getInputStream());
	    // Joined before the checks so the handler has finished with the connection.
	    t.join();
	    assertTrue(client.getActiveCipherSuite(), client.getActiveCipherSuite().endsWith(active[i]));
	    assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\n" + INDEX));
	    client.close();
	}
    }

    @Test
    public void clientOfferingNoEnabledSuiteGetsHandshakeFailureAlert() throws Exception {
	SSLServerSocket ss = listen();
	Thread t = serve(ss, null);
	Socket client = new Socket("127.0.0.1", ss.getLocalPort());
	// an SSLv3 ClientHello record offering only suite 0x0006 (RC2 export)
	byte hello[] = new byte[5 + 4 + 2 + 32 + 1 + 4 + 2];
	// 50 bytes: a 5-byte record header (type 22, version 3.0, length 45), a 4-byte handshake
	// header (type 1, 24-bit length 41), version 3.0, a 32-byte random, then the 7-byte tail.
	byte head[] = { 22, 3, 0, 0, (byte) (hello.length - 5), 1, 0, 0, (byte) (hello.length - 9), 3, 0 };
	System.arraycopy(head, 0, hello, 0, head.length);
	// Session id length 0, suite list length 2, the single suite, then one compression method,
	// null (0).
	byte tail[] = { 0, 0, 2, 0, 6, 1, 0 };
	System.arraycopy(tail, 0, hello, hello.length - tail.length, tail.length);
	client.getOutputStream().write(hello);
	byte alert[] = new byte[7];
	// Exactly 7 bytes: a record header of type 21 (alert), version 3.0 and length 2, then the
	// level and the description.
	new DataInputStream(client.getInputStream()).readFully(alert);
	t.join();
	// fatal (2) handshake_failure (40)
	assertArrayEquals(new byte[] { 21, 3, 0, 0, 2, 2, 40 }, alert);
	// After the alert the server closes, so the next read gives end of stream.
	assertEquals(-1, client.getInputStream().read());
	client.close();
    }

    @Test
    public void tamperedRecordFailsItsMac() throws Exception {
	SSLServerSocket ss = listen();
	Thread t = serve(ss, null);
	// a relay that flips a bit in the first application data record the client sends
	final ServerSocket relay = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	final Socket toServer = new Socket("127.0.0.1", ss.getLocalPort());
	new Thread() {
	    public void run() {
		try {
		    Socket fromClient = relay.accept();
		    relay.close();
		    new Thread() {
			public void run() {
			    try {
				// The server-to-client direction is copied unchanged on its own thread, which
				// closes the client side when the server side ends.
				toServer.getInputStream().transferTo(fromClient.getOutputStream());
				fromClient.close();
			    } catch (Exception e) {
			    }
			}
		    }.start();
		    DataInputStream in = new DataInputStream(fromClient.getInputStream());
		    OutputStream out = toServer.getOutputStream();
		    // Forwards whole records: the 5-byte header is read, the buffer grows by the 16-bit
		    // length in bytes 3 and 4, then the body is read, so the first body byte of each
		    // record can be located.
		    for (boolean flipped = false; ; ) {
			byte rec[] = new byte[5];
			in.readFully(rec, 0, 5);
			// A header with length bytes 0x00 0x20 gives a buffer of 5 + 32 = 37 bytes.
			rec = java.util.Arrays.copyOf(rec, 5 + ((rec[3] & 0xff) << 8) + (rec[4] & 0xff));
			in.readFully(rec, 5, rec.length - 5);
			// Type 23 is application data; only the first such record is altered, in the first
			// byte of its body, while handshake records pass through unchanged.
			if (rec[0] == 23 && !flipped) {
			    rec[5] ^= 1;
			    flipped = true;
			}
			out.write(rec);
		    }
		} catch (Exception e) {
		}
	    }
	}.start();
	// The client connects to the relay rather than the server, so its records pass through the bit
	// flip.
	SSLSocket client = new SSLSocket("127.0.0.1", relay.getLocalPort());
	OutputStream out = client.getOutputStream();
	out.write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
	out.flush();
	try {
	    readAll(client.getInputStream());
	    fail();
	} catch (java.io.IOException e) {
	    // fatal (2) bad_record_mac (20)
	    assertEquals("fatal alert received, 20", e.getMessage());
	}
	t.join();
    }
}
