package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server built from the sample root (server_root); each request goes over a real loopback
 * connection to a handler from createHandler(), as the accept loop in Server.run() hands it.
 */
public class HttpServerTest {
    static HttpServer server;

    @BeforeClass
    public static void build() throws Exception {
	System.setProperty("server.root", "server_root");
	server = new HttpServer();
    }

    static String request(String request) throws Exception {
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	Socket s = ss.accept();
	ss.close();
	client.getOutputStream().write(request.getBytes("ISO-8859-1"));
	((HttpServerHandler)server.createHandler()).handleConnection(s);
	InputStream in = client.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	client.close();
	return out.toString("ISO-8859-1");
    }

    @Test
    public void startPrintsExpiry() throws Exception {
	String url = HttpServer.class.getResource("HttpServer.class").getPath();
	String classes = url.substring(0, url.length() - "/sun/server/http/HttpServer.class".length());
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
	    "--limit-modules", "java.se", "--add-modules", "java.desktop",
	    "--add-reads", "java.base=java.desktop",
	    "--patch-module", "java.base=" + classes,
	    "-Dserver.root=server_root", "sun.server.http.HttpServer")
	    .redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(0, p.waitFor());
	assertTrue(out, out.startsWith("The server license has expired on Thu Jan 30"));
    }

    @Test
    public void errorServletSendsErrorPageOrBuiltInPage() throws Exception {
	String r = request("GET /missing.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 404 Not Found\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<HTML><HEAD><TITLE>Not Found</TITLE></HEAD>\n"
	    + "<BODY><H1>Not Found</H1>The requested page is not on this server.</BODY></HTML>\n"));
	// no errors/403.html: the built-in page
	r = request("GET /cgi-bin/ HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 403 Forbidden\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<HEAD><TITLE>403 Forbidden</TITLE></HEAD>\r\n<H1>403 Forbidden</H1><BODY>\r\n</BODY>\r\n"));
    }

    @Test
    public void cgiServletRunsScriptWithEnvironmentAndHonoursItsHeaders() throws Exception {
	String r = request("GET /cgi-bin/hello/a/b?x+y HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("\r\nContent-Type: text/plain\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\nCGI/1.1 GET /cgi-bin/hello /a/b x+y x y\n"));
	r = request("POST /cgi-bin/hello?a=1 HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello");
	assertTrue(r, r.endsWith("\r\n\r\nCGI/1.1 POST /cgi-bin/hello  a=1 \nhello"));
	r = request("GET /cgi-bin/hello?moved HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 ") && r.contains("\r\nLocation: /index.html\r\n"));
	r = request("GET /cgi-bin/hello?gone HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 410 Gone\r\n") && r.endsWith("\r\n\r\ngone\n"));
	assertTrue(request("GET /cgi-bin/../admin HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 403 "));
	assertTrue(request("GET /cgi-bin/none HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 "));
    }

    @Test
    public void imagemapServletRedirectsHitsAndSendsMenu() throws Exception {
	String r = request("GET /imagemap/sample.map?150,30 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 ") && r.contains("\r\nLocation: http://localhost:8080/cgi-bin/hello\r\n"));
	r = request("GET /imagemap/sample.map?300,300 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 204 "));
	r = request("GET /imagemap/sample.map HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("<H1>Imagemap Menu</H1>"));
	assertTrue(r, r.contains("<P><A HREF=\"http://localhost:8080/index.html\">(rect) http://localhost:8080/index.html</A>"));
    }

    @Test
    public void proxyServletFetchesThenServesFromDiskCacheUntilNoCache() throws Exception {
	final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	new Thread() {
	    public void run() {
		try {
		    for (int n = 1; ; n++) {
			Socket s = origin.accept();
			InputStream in = s.getInputStream();
			for (int c = 0, last = 0; (c = in.read()) != -1 && !(c == '\r' && last == '\n'); )
			    last = c == '\r' ? last : c;
			String body = "fetch " + n;
			OutputStream out = s.getOutputStream();
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: "
			    + body.length() + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
			s.close();
		    }
		} catch (Exception e) { }
	    }
	}.start();
	ProxyProperties pp = server.getProxyProperties();
	File cache = Files.createTempDirectory("cache").toFile();
	pp.setDiskCachePath(cache.getPath());
	pp.setDiskCacheSize("1000000");
	pp.setDiskCacheOn("true");
	String get = "GET http://127.0.0.1:" + origin.getLocalPort() + "/page HTTP/1.0\r\n";
	String r = request(get + "\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\nfetch 1"));
	assertTrue(r, request(get + "\r\n").endsWith("\r\n\r\nfetch 1"));
	assertTrue(r, request(get + "Pragma: no-cache\r\n\r\n").endsWith("\r\n\r\nfetch 2"));
	// a query string bypasses the cache
	get = get.replace("/page", "/page?q");
	assertTrue(r, request(get + "\r\n").endsWith("\r\n\r\nfetch 3"));
	assertTrue(r, request(get + "\r\n").endsWith("\r\n\r\nfetch 4"));
	origin.close();
	Files.walk(cache.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** An origin on loopback answering each request with its body. */
    static ServerSocket origin(final String body) throws Exception {
	final ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	new Thread() {
	    public void run() {
		try {
		    while (true) {
			Socket s = ss.accept();
			InputStream in = s.getInputStream();
			for (int c = 0, last = 0; (c = in.read()) != -1 && !(c == '\r' && last == '\n'); )
			    last = c == '\r' ? last : c;
			s.getOutputStream().write(("HTTP/1.0 200 OK\r\nContent-Length: " + body.length()
			    + "\r\n\r\n" + body).getBytes("ISO-8859-1"));
			s.close();
		    }
		} catch (Exception e) { }
	    }
	}.start();
	return ss;
    }

    @Test
    public void proxyServletBypassesUpstreamProxyForHostsInsideTheFirewall() throws Exception {
	ServerSocket origin = origin("from origin"), upstream = origin("from upstream");
	ProxyProperties pp = server.getProxyProperties();
	System.setProperty("http.nonProxyHosts", "");	// loopback too may go through a proxy
	String get = "GET http://127.0.0.1:" + origin.getLocalPort() + "/f?q HTTP/1.0\r\n\r\n";
	try {
	    pp.setHttpProxyHost("127.0.0.1");
	    pp.setHttpProxyPort("" + upstream.getLocalPort());
	    assertTrue(request(get).endsWith("\r\n\r\nfrom upstream"));
	    pp.addHostInsideFirewall("127.0.0.1");
	    assertTrue(request(get).endsWith("\r\n\r\nfrom origin"));
	} finally {
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    pp.setHttpProxyHost(null);
	    System.clearProperty("http.nonProxyHosts");
	    origin.close();
	    upstream.close();
	}
    }

    @Test
    public void servletInfoLoadsStartupListLoadsUnloadsAndSaves() throws Exception {
	File f = File.createTempFile("servlets", ".properties");
	Files.copy(new File("server_root/admin/servlets.properties").toPath(), f.toPath(),
	    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	HttpServletInfo info = new HttpServletInfo(server, f.getPath());
	info.loadStartupServlets();
	assertTrue(info.getServlet("file") instanceof FileServlet);
	assertTrue(info.getServlet("error") instanceof ErrorServlet);
	assertNull(info.getServlet("imagemap"));
	assertTrue(info.loadServlet("imagemap") instanceof ImagemapServlet);
	assertNotNull(info.getServlet("imagemap"));
	info.removeServlet("imagemap");
	assertNull(info.getServlet("imagemap"));
	info.addServletStartup("imagemap");
	info.save("servlets");
	Properties saved = new Properties();
	saved.load(new FileInputStream(f));
	assertEquals("file error imagemap", saved.getProperty("servlets.startup"));
	assertEquals("sun.server.http.CgiServlet", saved.getProperty("cgi-bin.code"));
	f.delete();
    }
}
