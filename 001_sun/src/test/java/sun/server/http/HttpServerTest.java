/*
 * Drives the HTTP server end to end over real loopback sockets. For each request, the helper
 * writes the raw request bytes, runs one fresh handler on the calling thread, then reads the
 * client side until end of stream. One shared server built from the relative server_root serves
 * the tests that leave files alone. Tests that write files use their own server on a temporary
 * copy of the root. Open-file checks read /proc/self/fd, so they work only on Linux.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server built from the sample root (server_root); each request goes over a real loopback
 * connection to a handler from createHandler(), as the accept loop in Server.run() hands it.
 */
public class HttpServerTest {
    /**
     * Shared by every test; the proxy tests change its ProxyProperties in place.
     */
    static HttpServer server;

    @BeforeClass
    public static void build() throws Exception {
	// The relative path means the tests must run from the directory that holds server_root;
	// serverOnCopy relies on the property being read when an HttpServer is constructed.
	System.setProperty("server.root", "server_root");
	server = new HttpServer();
    }

    static String request(String request) throws Exception {
	return request(server, request);
    }

    static String request(HttpServer server, String request) throws Exception {
	// Port 0 picks a free port, and the socket listens only on loopback for the single expected
	// connection.
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	Socket s = ss.accept();
	// Closing the listener leaves the accepted socket and the client socket connected.
	ss.close();
	// The whole request goes out before the handler runs, since the handler runs on this same
	// thread; the bytes wait in the socket buffer until it reads them.
	client.getOutputStream().write(request.getBytes("ISO-8859-1"));
	((HttpServerHandler)server.createHandler()).handleConnection(s);
	InputStream in = client.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Reading stops only at end of stream, so this returns once the server side has closed the
	// connection; ISO-8859-1 maps each byte to one char, so headers and body compare exactly.
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	client.close();
	return out.toString("ISO-8859-1");
    }

    /** A server on a copy of the sample root (without its logs) with the given files (name, text) added. */
    static HttpServer serverOnCopy(String... files) throws Exception {
	Path sample = Paths.get("server_root"), root = Files.createTempDirectory("server_root");
	// Files.walk yields a directory before its contents, so each directory is copied, as an empty
	// one, before its files. The logs directory itself is copied, because its parent is the root,
	// but nothing inside it.
	for (Path p : (Iterable<Path>) Files.walk(sample)::iterator)
	    if (!p.equals(sample) && !p.getParent().startsWith(sample.resolve("logs")))
		Files.copy(p, root.resolve(sample.relativize(p).toString()));
	// Arguments come in name/text pairs, e.g. "public_html/ref.map" then its text; an odd count
	// fails at files[i + 1].
	for (int i = 0; i < files.length; i += 2) {
	    Path f = root.resolve(files[i]);
	    Files.createDirectories(f.getParent());
	    Files.write(f, files[i + 1].getBytes("ISO-8859-1"));
	}
	System.setProperty("server.root", root.toString());
	try {
	    return new HttpServer();
	} finally {
	    // Restored in finally, so later servers see the sample root even when construction throws.
	    System.setProperty("server.root", "server_root");
	}
    }

    static void delete(String root) throws IOException {
	// Reverse order visits children before their parent, so each directory is empty when it is
	// deleted.
	Files.walk(Paths.get(root)).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** Whether this process holds a file descriptor open on f (Linux /proc/self/fd). */
    static boolean isOpen(File f) throws IOException {
	// The /proc links point at resolved absolute paths, so a relative name like server_root/...
	// must be made canonical to match.
	Path target = f.getCanonicalFile().toPath();
	for (File fd : new File("/proc/self/fd").listFiles()) {
	    try {
		if (Files.readSymbolicLink(fd.toPath()).equals(target))
		    return true;
	    } catch (IOException e) {
		// closed meanwhile
	    }
	}
	return false;
    }

    @Test
    public void startPrintsExpiry() throws Exception {
	String url = HttpServer.class.getResource("HttpServer.class").getPath();
	// Strips the package path from the class file's location, which leaves the root of the
	// compiled classes.
	String classes = url.substring(0, url.length() - "/sun/server/http/HttpServer.class".length());
	// The sun.* classes are patched into java.base for a child JVM; java.base is given read access
	// to java.desktop.
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
	    "--limit-modules", "java.se", "--add-modules", "java.desktop",
	    "--add-reads", "java.base=java.desktop",
	    "--patch-module", "java.base=" + classes,
	    "-Dserver.root=server_root", "sun.server.http.HttpServer")
	    .redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(0, p.waitFor());
	// Only the start of the output is compared.
	assertTrue(out, out.startsWith("The server license has expired on Thu Jan 30"));
    }

    @Test
    public void errorServletSendsErrorPageOrBuiltInPage() throws Exception {
	// errors/404.html in the sample root supplies this body.
	String r = request("GET /missing.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 404 Not Found\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<HTML><HEAD><TITLE>Not Found</TITLE></HEAD>\n"
	    + "<BODY><H1>Not Found</H1>The requested page is not on this server.</BODY></HTML>\n"));
	// the error file is closed once sent
	assertFalse(isOpen(new File("server_root/errors/404.html")));
	// no errors/403.html: the built-in page
	r = request("GET /cgi-bin/ HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 403 Forbidden\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<HEAD><TITLE>403 Forbidden</TITLE></HEAD>\r\n<H1>403 Forbidden</H1><BODY>\r\n</BODY>\r\n"));
    }

    @Test(timeout = 60000)
    public void cgiServletRunsScriptWithEnvironmentAndHonoursItsHeaders() throws Exception {
	// /a/b after the script name and the query x+y both reach the sample script, which echoes them
	// in the body.
	String r = request("GET /cgi-bin/hello/a/b?x+y HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("\r\nContent-Type: text/plain\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\nCGI/1.1 GET /cgi-bin/hello /a/b x+y x y\n"));
	// The five bytes of the POST body reach the script's input and appear after its echoed line.
	r = request("POST /cgi-bin/hello?a=1 HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello");
	assertTrue(r, r.endsWith("\r\n\r\nCGI/1.1 POST /cgi-bin/hello  a=1 \nhello"));
	// a GET with a body: the script reads its input, which ends at once
	r = request("GET /cgi-bin/hello?a=1 HTTP/1.0\r\nContent-Length: 5\r\n\r\nhello");
	assertTrue(r, r.endsWith("\r\n\r\nCGI/1.1 GET /cgi-bin/hello  a=1 \n"));
	// The script's own Location header turns into a 302, and its status for ?gone into a 410
	// carrying its body.
	r = request("GET /cgi-bin/hello?moved HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 ") && r.contains("\r\nLocation: /index.html\r\n"));
	r = request("GET /cgi-bin/hello?gone HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 410 Gone\r\n") && r.endsWith("\r\n\r\ngone\n"));
	// A path climbing out of cgi-bin with .. is refused; a script that doesn't exist gives 404.
	assertTrue(request("GET /cgi-bin/../admin HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 403 "));
	assertTrue(request("GET /cgi-bin/none HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 "));
    }

    @Test
    public void imagemapServletRedirectsHitsAndSendsMenu() throws Exception {
	String r = request("GET /imagemap/sample.map?150,30 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 ") && r.contains("\r\nLocation: http://localhost:8080/cgi-bin/hello\r\n"));
	// A point outside every region of the map gives 204 No Content.
	r = request("GET /imagemap/sample.map?300,300 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 204 "));
	// Without coordinates, the servlet sends an HTML menu with one link per region.
	r = request("GET /imagemap/sample.map HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("<H1>Imagemap Menu</H1>"));
	assertTrue(r, r.contains("<P><A HREF=\"http://localhost:8080/index.html\">(rect) http://localhost:8080/index.html</A>"));
	// each request closes the map file
	assertFalse(isOpen(new File("server_root/public_html/sample.map")));
    }

    @Test
    public void imagemapServletEscapesTheRefererBaseInItsPages() throws Exception {
	// The map takes its base from the Referer. The & in that base becomes &amp; in HTML text but
	// stays raw in the Location header.
	HttpServer s = serverOnCopy("public_html/ref.map", "base referer\nrect page.html 0,0 9,9\n");
	String referer = "Referer: http://localhost:8080/a&b/map.html\r\n\r\n";
	try {
	    String r = request(s, "GET /imagemap/ref.map HTTP/1.0\r\n" + referer);
	    assertTrue(r, r.contains("<P><A HREF=\"http://localhost:8080/a&amp;b/page.html\">"
		+ "(rect) http://localhost:8080/a&amp;b/page.html</A>"));
	    r = request(s, "GET /imagemap/ref.map?5,5 HTTP/1.0\r\n" + referer);
	    assertTrue(r, r.contains("\r\nLocation: http://localhost:8080/a&b/page.html\r\n")
		&& r.contains("\r\n\r\nRedirect to http://localhost:8080/a&amp;b/page.html"));
	} finally {
	    delete(s.getServerRoot());
	}
    }

    @Test
    public void proxyServletFetchesThenServesFromDiskCacheUntilNoCache() throws Exception {
	// The origin numbers its connections in each body, so a second "fetch 1" shows the answer came
	// from the disk cache.
	final ServerSocket origin = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	new Thread() {
	    public void run() {
		try {
		    for (int n = 1; ; n++) {
			Socket s = origin.accept();
			InputStream in = s.getInputStream();
			// CR never updates last, so the loop stops at the CR that follows an LF. For
			// "x\r\n\r", last goes x, x, LF, and the second CR ends it at the blank line.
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
	// With a query string, each request goes to the origin: fetches 3 and 4.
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
	    // A host inside the firewall is reached directly, bypassing the upstream proxy.
	    pp.addHostInsideFirewall("127.0.0.1");
	    assertTrue(request(get).endsWith("\r\n\r\nfrom origin"));
	    // an inside host that refuses the connection leaves the upstream proxy set for the others
	    ServerSocket refused = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	    // Closing the listener frees a port that refuses connections, which the proxy reports as
	    // 400.
	    refused.close();
	    pp.addHostInsideFirewall("localhost");
	    assertTrue(request("GET http://localhost:" + refused.getLocalPort() + "/f?q HTTP/1.0\r\n\r\n")
		.startsWith("HTTP/1.0 400 "));
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    assertTrue(request(get).endsWith("\r\n\r\nfrom upstream"));
	} finally {
	    pp.deleteHostInsideFirewall("localhost");
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    pp.setHttpProxyHost(null);
	    System.clearProperty("http.nonProxyHosts");
	    origin.close();
	    upstream.close();
	}
    }

    @Test
    public void aclInfoSavesAGroupKeepingTheOldFileAndClosingIt() throws Exception {
	HttpServer s = serverOnCopy("admin/realms/test/keyfile", "bob::c2VjcmV0\n",
	    "admin/realms/test/crew.grp", "bob\n");
	File grp = new File(s.getServerRoot(), "admin/realms/test/crew.grp");
	try {
	    // The group's only member is removed: the group file ends empty, and the old text is kept
	    // in a .bak file.
	    assertEquals("success", s.aclInfo.deleteFromGroup("test", "crew", "bob"));
	    assertEquals("", new String(Files.readAllBytes(grp.toPath()), "ISO-8859-1"));
	    assertEquals("bob\n", new String(Files.readAllBytes(new File(grp + ".bak").toPath()), "ISO-8859-1"));
	    assertFalse(isOpen(grp));
	} finally {
	    delete(s.getServerRoot());
	}
    }

    @Test
    public void servletInfoLoadsStartupListLoadsUnloadsAndSaves() throws Exception {
	// A temporary copy, so saving never rewrites the sample root's file.
	File f = File.createTempFile("servlets", ".properties");
	Files.copy(new File("server_root/admin/servlets.properties").toPath(), f.toPath(),
	    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
	HttpServletInfo info = new HttpServletInfo(server, f.getPath());
	info.loadStartupServlets();
	assertTrue(info.getServlet("file") instanceof FileServlet);
	assertTrue(info.getServlet("error") instanceof ErrorServlet);
	// imagemap isn't in the startup list, so it is loaded only on demand by loadServlet.
	assertNull(info.getServlet("imagemap"));
	assertTrue(info.loadServlet("imagemap") instanceof ImagemapServlet);
	assertNotNull(info.getServlet("imagemap"));
	info.removeServlet("imagemap");
	assertNull(info.getServlet("imagemap"));
	info.addServletStartup("imagemap");
	info.save("servlets");
	Properties saved = new Properties();
	saved.load(new FileInputStream(f));
	// The startup list is saved in load order; keys the calls didn't touch, such as cgi-bin.code,
	// are kept.
	assertEquals("file error imagemap", saved.getProperty("servlets.startup"));
	assertEquals("sun.server.http.CgiServlet", saved.getProperty("cgi-bin.code"));
	f.delete();
    }

    @Test
    public void servletInfoWithoutStartupListStartsAddsAndSavesClosingTheFile() throws Exception {
	File f = File.createTempFile("servlets", ".properties");
	// Only a code entry and no servlets.startup key, so no servlet starts; removing the absent
	// name comes before adding it.
	Files.write(f.toPath(), "file.code=sun.server.http.FileServlet\n".getBytes("ISO-8859-1"));
	HttpServletInfo info = new HttpServletInfo(server, f.getPath());
	info.loadStartupServlets();
	assertFalse(info.checkServletStartup("file"));
	info.removeServletStartup("file");
	info.addServletStartup("file");
	assertTrue(info.checkServletStartup("file"));
	// A count, not isOpen, because the stream the properties were read from may still hold a
	// descriptor; saving must not add one.
	int open = openCount(f);	// the stream the properties were read from may be open still
	info.save("servlets");
	assertTrue(openCount(f) <= open);
	Properties saved = new Properties();
	saved.load(new FileInputStream(f));
	// Trimmed, since spacing around the single name may vary.
	assertEquals("file", saved.getProperty("servlets.startup").trim());
	f.delete();
    }

    static int openCount(File f) throws IOException {
	// Same canonical-path match as isOpen, but it counts every descriptor open on the file.
	Path target = f.getCanonicalFile().toPath();
	int n = 0;
	for (File fd : new File("/proc/self/fd").listFiles()) {
	    try {
		if (Files.readSymbolicLink(fd.toPath()).equals(target))
		    n++;
	    } catch (IOException e) {
		// closed meanwhile
	    }
	}
	return n;
    }
}
