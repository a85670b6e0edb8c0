package sun.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.security.PrivateKey;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.net.www.https.HttpsClient;
import sun.security.AuthContext;
import sun.security.CertStore;
import sun.security.ssl.ClientContext;
import sun.security.ssl.KeyStore;
import sun.security.ssl.SSLEndpoint;
import sun.security.ssl.SSLServerSocket;
import sun.security.ssl.SSLSocket;
import sun.security.x509.X509Cert;
import sun.server.http.HttpService;

/**
 * The HTTP service of a copy of the sample root with the SSL transport: its endpoint, as the
 * service's properties select it, makes the SSL server socket with the key of a key store that
 * CertStore's self-certification makes; a connection it accepts on loopback goes to a handler, as
 * the service's accept loop hands it.
 */
public class ServiceSSLTest {
    static String serverRoot = System.getProperty("server.root");
    static Service service;
    static String index;
    static File keystore;

    @BeforeClass
    public static void build() throws Exception {
	File root = SampleRoot.copy();
	keystore = new File(root, "admin/keystore");
	AuthContext.getDefault().put(AuthContext.getPassphraseIndex(), "passphrase");
	InputStream in = System.in;
	System.setIn(new ByteArrayInputStream("localhost\nSample\nWeb\nCity\nState\nUS\nyes\n".getBytes()));
	try {
	    CertStore.main(new String[] { "-selfcert", "-keystore", keystore.getPath() });
	} finally {
	    System.setIn(in);
	}
	Files.write(new File(SampleRoot.serviceDir(root), "security.properties").toPath(),
	    ("keystore.location=" + keystore + "\nprocess.key=ssl-RSA-default\n").getBytes());
	ServiceConfiguration conf = SampleRoot.serviceConfiguration(root);
	conf.setProperty("service.transport", "ssl");
	conf.setProperty("service.endpoint.class", "sun.security.ssl.SSLEndpoint");
	System.setProperty("server.root", root.getPath());
	service = new HttpService();
	service.init(conf);
	index = new String(Files.readAllBytes(new File(root, "public_html/index.html").toPath()), "ISO-8859-1");
    }

    @AfterClass
    public static void restoreServerRoot() {
	SampleRoot.restoreServerRoot(serverRoot);
    }

    /**
     * The endpoint's server socket, with the given descriptor properties (name, value, ...); its
     * next connection goes to a handler on another thread.
     */
    static SSLServerSocket serve(String... props) throws Exception {
	ConnectionEndpoint ep = (ConnectionEndpoint) service.getServiceParameters().getEndpointDescriptor();
	for (int i = 0; i < props.length; i += 2)
	    ep.properties.put(props[i], props[i + 1]);
	SSLServerSocket ss = (SSLServerSocket) ep.getServerSocket(service);
	new Thread(() -> {
	    try {
		Socket s = ss.accept();
		ss.close();
		service.createHandler().handleConnection(s);
	    } catch (Exception e) {
		e.printStackTrace();
	    }
	}).start();
	return ss;
    }

    static String read(InputStream in) throws Exception {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	return out.toString("ISO-8859-1");
    }

    /**
     * An https URL opens through the Handler, HttpsURLConnection and HttpsClient; a host the
     * certificate (CN=localhost) doesn't name is refused.
     */
    @Test
    public void httpsUrlIsOpenedOverTheHandshake() throws Exception {
	SSLServerSocket ss = serve();
	URL url = new URL("https://localhost:" + ss.getLocalPort() + "/index.html");
	assertEquals(index, read(url.openStream()));
	ss = serve();
	String ip = InetAddress.getLoopbackAddress().getHostAddress();
	try {
	    new URL("https://" + ip + ":" + ss.getLocalPort() + "/index.html").openStream();
	    fail("host name not in the certificate");
	} catch (IOException e) {
	    assertEquals("HTTPS hostname wrong:  should be <" + ip + ">, but cert says <localhost>",
		e.getMessage());
	}
    }

    /**
     * With https.proxyHost, the client tunnels through the proxy with CONNECT; the proxy may
     * answer in HTTP/1.0 or HTTP/1.1.
     */
    @Test
    public void httpsThroughProxyTunnel() throws Exception {
	// each in its own spelling of the host, for which the keep-alive cache holds no connection
	tunnel("LOCALHOST", "HTTP/1.0 200 Connection established");
	tunnel("LocalHost", "HTTP/1.1 200 Connection established");
    }

    /** A GET through a proxy that answers CONNECT with the status line; it goes through the tunnel. */
    static void tunnel(String host, String status) throws Exception {
	SSLServerSocket ss = serve();
	ServerSocket proxy = new ServerSocket(0);
	StringBuilder request = new StringBuilder();
	AtomicBoolean tunnelled = new AtomicBoolean();
	new Thread(() -> {
	    try (Socket c = proxy.accept(); Socket s = new Socket("localhost", ss.getLocalPort())) {
		InputStream in = c.getInputStream();
		while (request.indexOf("\r\n\r\n") < 0)
		    request.append((char) in.read());
		c.getOutputStream().write((status + "\r\n\r\n").getBytes());
		int b = in.read();
		tunnelled.set(b >= 0);
		s.getOutputStream().write(b);
		new Thread(() -> {
		    try {
			in.transferTo(s.getOutputStream());
		    } catch (IOException e) {
		    }
		}).start();
		s.getInputStream().transferTo(c.getOutputStream());
	    } catch (IOException e) {
		e.printStackTrace();
	    }
	}).start();
	System.setProperty("https.proxyHost", "localhost");
	System.setProperty("https.proxyPort", "" + proxy.getLocalPort());
	HttpsClient.resetSecureProperties();
	try {
	    URL url = new URL("https://" + host + ":" + ss.getLocalPort() + "/index.html");
	    assertEquals(index, read(url.openStream()));
	    assertTrue(request.toString(), request.toString().startsWith(
		"CONNECT " + host + ":" + ss.getLocalPort() + " HTTP/1.0\nUser-Agent: "));
	    assertTrue(status, tunnelled.get());
	} finally {
	    System.clearProperty("https.proxyHost");
	    System.clearProperty("https.proxyPort");
	    HttpsClient.resetSecureProperties();
	    proxy.close();
	}
    }

    /** A GET over a client socket that offers one suite; the suite the handshake took. */
    static String get(String[] serverSuites, String suite) throws Exception {
	SSLServerSocket ss = serve();
	ss.setEnabledCipherSuites(serverSuites);
	SSLSocket s = new SSLSocket("localhost", ss.getLocalPort());
	s.setEnabledCipherSuites(new String[] { suite });
	return get(s);
    }

    /** A GET of the index page over the socket; the suite the handshake took. */
    static String get(SSLSocket s) throws Exception {
	s.getOutputStream().write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
	String r = read(s.getInputStream());
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\n" + index));
	s.close();
	return s.getActiveCipherSuite();
    }

    /**
     * RC4 40 (export: the 2048 bit server key signs a temporary 512 bit key for the key
     * exchange), RC4 128, the NULL cipher, DES 40 (export), DES and triple DES, as the server
     * enables them; a client that offers
     * no suite the server enables is refused.
     */
    @Test
    public void cipherSuitesTheServerEnables() throws Exception {
	String[] all = SSLSocket.getSupportedCipherSuites();
	assertEquals("SSL_RSA_EXPORT_WITH_RC4_40_MD5", get(all, "SSL_RSA_EXPORT_WITH_RC4_40_MD5"));
	assertEquals("SSL_RSA_WITH_RC4_128_MD5", get(all, "SSL_RSA_WITH_RC4_128_MD5"));
	assertEquals("SSL_RSA_EXPORT_WITH_NULL_SHA", get(all, "SSL_RSA_WITH_NULL_SHA"));
	assertEquals("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA", get(all, "SSL_RSA_EXPORT_WITH_DES40_CBC_SHA"));
	assertEquals("SSL_RSA_WITH_DES_CBC_SHA", get(all, "SSL_RSA_WITH_DES_CBC_SHA"));
	assertEquals("SSL_RSA_WITH_3DES_EDE_CBC_SHA", get(all, "SSL_RSA_WITH_3DES_EDE_CBC_SHA"));
	try {
	    get(SSLSocket.getDefaultCipherSuites(), "SSL_RSA_WITH_NULL_MD5");
	    fail("no suite in common");
	} catch (IOException e) {
	}
    }

    /** skip past the end of the answer ends where the server closed the connection. */
    @Test(timeout = 60000)
    public void skipEndsAtTheEndOfTheConnection() throws Exception {
	SSLServerSocket ss = serve();
	SSLSocket s = new SSLSocket("localhost", ss.getLocalPort());
	s.getOutputStream().write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
	InputStream in = s.getInputStream();
	long n = in.skip(1 << 20);
	assertTrue("" + n, n > index.length() && n < 1 << 20);
	assertEquals(-1, in.read());
	s.close();
    }

    /**
     * With SSLEndpoint.clientAuth the service asks for a client certificate: it takes a client whose
     * chain ends in its own certificate (here the client holds the server's key), and refuses a
     * client without a certificate and one with a self-signed certificate it doesn't trust.
     */
    @Test
    public void clientAuthentication() throws Exception {
	KeyStore ks = new KeyStore(AuthContext.getDefault(), AuthContext.getPassphraseIndex());
	ks.load(new FileInputStream(keystore));
	PrivateKey key = ks.getPrivateKey("ssl-RSA-default");
	X509Cert cert = ks.getCertificateChain("ssl-RSA-default")[0];
	AuthContext[] clients = { ClientContext.of(key, new X509Cert[] { cert, cert }),
	    ClientContext.of(key, new X509Cert[] { cert }), new AuthContext() {} };
	for (int i = 0; i < clients.length; i++) {
	    SSLServerSocket ss = serve(SSLEndpoint.authPropName, "true");
	    try {
		get(new SSLSocket(clients[i], "localhost", ss.getLocalPort()));
		assertEquals(0, i);
	    } catch (IOException e) {
		assertTrue(e.toString(), i > 0);
	    }
	}
    }
}
