/*
 * Runs one HTTP request over SSL end to end. A background thread serves the connection with the
 * server's own handler while the test acts as client and checks both the page and the negotiated
 * suite.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Rule;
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
 * certificate makes it: the SSL server socket Server.run() opens hands a connection to a handler.
 */
public class HttpServerSSLTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void clientGetsTheFileOverSsl() throws Exception {
	// The sample root and its properties file are relative paths, so the test must run from the
	// directory holding server_root.
	System.setProperty("server.root", "server_root");
	final HttpServer server = new HttpServer();
	CertAndKeyGen certGen = new CertAndKeyGen("MD5withRSA");
	certGen.generate(512);
	X509Cert cert = certGen.getSelfCert(new X500Name("localhost", "unit", "org", "US"), 3600);
	String keys = new File(tmp.getRoot(), "keys").getPath();
	// The key store goes into the temporary folder, which the rule deletes after the test.
	new KeyStore(certGen.getPrivateKey(), new CertChain(new X509Cert[] { cert })).store(keys);
	ExProperties props = new ExProperties();
	props.load("server_root/admin/httpd.properties");
	props.put("server.transport", "ssl");
	props.put("server.keys", keys);
	// Loading with server.keys set is what lets getCertChain and getPrivateKey below return the
	// stored chain and key.
	server.params.load(props);

	// Port 0 asks for any free port, read back with getLocalPort; a backlog of 1 suffices for the
	// single client.
	final SSLServerSocket ss = new SSLServerSocket(0, 1, server.params.getCertChain(),
	    server.params.getPrivateKey());
	Thread t = new Thread() {
	    public void run() {
		try {
		    ((HttpServerHandler) server.createHandler()).handleConnection(ss.accept());
		    ss.close();
		} catch (Exception e) {
		    // A failure here is only printed; the client's assertions report it.
		    e.printStackTrace();
		}
	    }
	};
	t.start();
	SSLSocket client = new SSLSocket("127.0.0.1", ss.getLocalPort());
	OutputStream out = client.getOutputStream();
	out.write("GET /index.html HTTP/1.0\r\n\r\n".getBytes());
	out.flush();
	InputStream in = client.getInputStream();
	ByteArrayOutputStream r = new ByteArrayOutputStream();
	// HTTP/1.0 without keep-alive, so the body ends when the server closes the stream.
	for (int c; (c = in.read()) != -1; )
	    r.write(c);
	// Joining first ensures the handler has finished before the response is checked.
	t.join();
	String s = r.toString("ISO-8859-1");
	assertTrue(s, s.startsWith("HTTP/1.0 200 OK\r\n") && s.endsWith("\r\n\r\n<HTML><HEAD><TITLE>Welcome</TITLE>"
	    + "</HEAD>\n<BODY><H1>Welcome</H1>\nThe server is running. See the <A HREF=\"/imagemap/sample.map\">"
	    + "map menu</A>.\n</BODY></HTML>\n"));
	// The suite negotiated between the two sockets, with an RSA key and the 128-bit RC4 cipher.
	assertEquals("SSL_RSA_WITH_RC4_128_SHA", client.getActiveCipherSuite());
    }
}
