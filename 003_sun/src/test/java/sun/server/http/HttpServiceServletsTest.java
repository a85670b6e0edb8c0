package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.Permission;
import java.servlet.Servlet;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.server.SampleRoot;
import sun.server.ServerProcess;
import sun.server.ServiceConfiguration;
import sun.server.security.ServletClassLoader;
import sun.server.security.ServletSecurity;

import sunw.server.util.ExProperties;

/**
 * The imagemap, invoker, server-side include (also as a filter), log analyzer, proxy and FTP proxy
 * servlets, registered in the sample root's servlets and rules, in the HTTP service built from a
 * copy of that root with filters on; each request goes over a real loopback connection to a
 * handler from createHandler(), as the service's accept loop hands it.
 */
public class HttpServiceServletsTest {
    static File root;
    static HttpService service;
    static String base;
    static String serverRoot = System.getProperty("server.root");

    @BeforeClass
    public static void build() throws Exception {
	root = SampleRoot.copy();
	write(new File(SampleRoot.serviceDir(root), "proxy.properties"), "enable.proxy=true\n"
	    + "proxy.diskcache.enable=true\nproxy.diskcache.path=" + new File(root, "cache") + "\n"
	    + "proxy.diskcache.size=100000\nproxy.ramcache.entrysize=1000\n");
	// log lines of yesterday and today, as the log analyzer counts them
	String today = new SimpleDateFormat("dd/MMM/yyyy", Locale.US).format(new Date());
	Calendar day = Calendar.getInstance();
	day.add(Calendar.DAY_OF_MONTH, -1);
	String yesterday = new SimpleDateFormat("dd/MMM/yyyy", Locale.US).format(day.getTime());
	new File(root, "logs/web").mkdirs();
	write(new File(root, "logs/web/access_log"),
	    "e.host.org - - [" + yesterday + ":23:00:00 +0000] \"GET /b.html HTTP/1.0\" 200 5\n"
	    + "a.host.edu - - [" + today + ":10:00:00 +0000] \"GET /a.html HTTP/1.0\" 200 5\n"
	    + "b.host.edu - - [" + today + ":11:00:00 +0000] \"GET /a.html?x HTTP/1.0\" 200 5\n"
	    + "c.host.com - - [" + today + ":11:00:00 +0000] \"GET /b.html HTTP/1.0\" 200 5\n"
	    + "d.host.net - - [" + today + ":12:00:00 +0000] \"POST /a.html HTTP/1.0\" 200 5\n");
	ServiceConfiguration conf = SampleRoot.serviceConfiguration(root);
	conf.setGroupProperty("service", "enable.filters", "true");
	conf.setGroupProperty("mime", "phtml", "text/x-server-parsed-html");
	System.setProperty("server.root", root.getPath());
	service = new HttpService();
	service.init(SampleRoot.serviceConfiguration(root));
	base = "http://" + service.getServiceParameters().getHost() + ":"
	    + ((HttpServiceParameters)service.getServiceParameters()).getPort() + "/";
    }

    @AfterClass
    public static void restoreServerRoot() {
	SampleRoot.restoreServerRoot(serverRoot);
    }

    static String request(String request) throws Exception {
	return HttpServiceHandlerTest.request(service, request);
    }

    static void write(File f, String s) throws IOException {
	write(f, s.getBytes("ISO-8859-1"));
    }

    static void write(File f, byte[] b) throws IOException {
	FileOutputStream out = new FileOutputStream(f);
	out.write(b);
	out.close();
    }

    @Test
    public void imagemapRedirectsToTheRegionOfAPointOrListsTheRegions() throws Exception {
	write(new File(root, "public_html/site.map"), "# regions\n"
	    + "rect /a.html 10,10 20,20\ncircle /b.html 50,50 50,60\ndefault /index.html\n");
	String r = request("GET /site.map?15,12 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 Moved Temporarily\r\n"));
	assertTrue(r, r.contains("\r\nLocation: " + base + "a.html\r\n"));
	r = request("GET /site.map?52,55 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("\r\nLocation: " + base + "b.html\r\n"));
	r = request("GET /site.map?90,90 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("\r\nLocation: " + base + "index.html\r\n"));
	r = request("GET /site.map HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.contains("<P><A HREF=\"" + base + "a.html\">(rect) " + base + "a.html</A>\n"));
	r = request("GET /site.map?1,2,3 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("Wrong number of arguments"));
	// no region and no default
	write(new File(root, "public_html/nodefault.map"), "rect /a.html 10,10 20,20\n");
	assertTrue(request("GET /nodefault.map?90,90 HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 204 "));
	// the mapfile is closed after a redirect, a menu and an error
	write(new File(root, "public_html/wrong.map"), "square /a.html\n");
	assertTrue(request("GET /wrong.map?1,1 HTTP/1.0\r\n\r\n").contains("Unknown type: square"));
	for (String map : new String[] {"site.map", "nodefault.map", "wrong.map"})
	    assertFalse(map, isOpen(new File(root, "public_html/" + map)));
	// links taken from the Referer are written as HTML text
	write(new File(root, "public_html/ref.map"), "base referer\nrect a.html 10,10 20,20\n");
	String referer = "Referer: http://127.0.0.1/R&D/page.html\r\n";
	r = request("GET /ref.map HTTP/1.0\r\n" + referer + "\r\n");
	assertTrue(r, r.contains("<P><A HREF=\"http://127.0.0.1/R&amp;D/a.html\">(rect) http://127.0.0.1/R&amp;D/a.html</A>\n"));
	r = request("GET /ref.map?15,12 HTTP/1.0\r\n" + referer + "\r\n");
	assertTrue(r, r.contains("\r\nLocation: http://127.0.0.1/R&D/a.html\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\nRedirect to http://127.0.0.1/R&amp;D/a.html\r\n"));
    }

    /** Whether this process holds the file open, as /proc/self/fd lists its descriptors. */
    public static boolean isOpen(File f) throws IOException {
	for (File fd : new File("/proc/self/fd").listFiles()) {
	    try {
		if (Files.readSymbolicLink(fd.toPath()).toString().equals(f.getCanonicalPath()))
		    return true;
	    } catch (IOException e) {
		// the descriptor of the listing itself is gone
	    }
	}
	return false;
    }

    @Test
    public void invokerRunsAServletByNameAndLoadsOneWhenUrlLoadingIsOn() throws Exception {
	String r = request("GET /servlet/imagemap?1,2,3 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("Wrong number of arguments"));
	assertTrue(request("GET /servlet/nothere HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 "));
	String load = "GET /servlet/invoker?name=hello&code=sun.server.http.HttpServiceServletsTest$Hello HTTP/1.0\r\n\r\n";
	assertTrue(request(load).startsWith("HTTP/1.0 403 "));
	HttpServiceParameters params = (HttpServiceParameters)service.getServiceParameters();
	params.setEnableUrlLoading(true);
	try {
	    r = request(load);
	    assertTrue(r, r.contains("<P>Servlet hello loaded and initialized"));
	    r = request("GET /servlet/hello?who=you HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.endsWith("\r\n\r\nHello you"));
	    request("GET /servlet/invoker?method=remove&name=hello HTTP/1.0\r\n\r\n");
	    assertTrue(request("GET /servlet/hello HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 404 "));
	    // the name in the status page is HTML text
	    r = request("GET /servlet/invoker?name=R%26D&code=sun.server.http.HttpServiceServletsTest$Hello HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("<P>Servlet R&amp;D loaded and initialized"));
	    r = request("GET /servlet/invoker?method=remove&name=R%26D HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("<P>Servlet R&amp;D shutdown"));
	} finally {
	    params.setEnableUrlLoading(false);
	}
	// a servlet of R/servlets, loaded anew when its class file changes
	File cls = new File(root, "servlets/Reloaded.class");
	write(cls, helloNamed("Reloaded"));
	System.setSecurityManager(new ServletSecurity() {
	    public void checkPermission(Permission p) {}
	});
	try {
	    assertTrue(request("GET /servlet/Reloaded?who=one HTTP/1.0\r\n\r\n").endsWith("\r\n\r\nHello one"));
	    Servlet first = service.getServletInfo().getServlet("Reloaded");
	    assertTrue(first.getClass().getClassLoader() instanceof ServletClassLoader);
	    assertEquals(first, service.getServletInfo().getAndLoadServlet("Reloaded"));
	    cls.setLastModified(System.currentTimeMillis() + 60000);
	    assertTrue(request("GET /servlet/Reloaded?who=two HTTP/1.0\r\n\r\n").endsWith("\r\n\r\nHello two"));
	    assertTrue(service.getServletInfo().getServlet("Reloaded").getClass() != first.getClass());
	} finally {
	    System.setSecurityManager(null);
	}
    }

    /** The class file of a servlet of that name that is Hello, as javac writes it. */
    static byte[] helloNamed(String name) throws IOException {
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	DataOutputStream d = new DataOutputStream(b);
	d.writeInt(0xCAFEBABE);
	d.writeInt(50);				// version 50.0: no stack maps
	d.writeShort(10);			// the constants 1 to 9
	d.writeByte(7); d.writeShort(2);
	d.writeByte(1); d.writeUTF(name);
	d.writeByte(7); d.writeShort(4);
	d.writeByte(1); d.writeUTF("sun/server/http/HttpServiceServletsTest$Hello");
	d.writeByte(10); d.writeShort(3); d.writeShort(6);
	d.writeByte(12); d.writeShort(7); d.writeShort(8);
	d.writeByte(1); d.writeUTF("<init>");
	d.writeByte(1); d.writeUTF("()V");
	d.writeByte(1); d.writeUTF("Code");
	d.writeShort(0x21); d.writeShort(1); d.writeShort(3);	// public class 1 extends 3
	d.writeShort(0); d.writeShort(0); d.writeShort(1);	// no interface, no field, one method
	d.writeShort(1); d.writeShort(7); d.writeShort(8); d.writeShort(1);
	d.writeShort(9); d.writeInt(17); d.writeShort(1); d.writeShort(1);
	d.writeInt(5); d.write(new byte[] {0x2a, (byte)0xb7, 0, 5, (byte)0xb1});	// super(); return
	d.writeShort(0); d.writeShort(0); d.writeShort(0);
	return b.toByteArray();
    }

    /** A servlet for the invoker and the include page to load by its code. */
    public static class Hello extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
	    res.getOutputStream().print("Hello " + req.getParameter("who"));
	}
    }

    @Test(timeout = 60000)
    public void includePageRunsItsServletsInPlace() throws Exception {
	write(new File(root, "public_html/page.shtml"), "<html><b>Hi</b> "
	    + "<servlet code=sun.server.http.HttpServiceServletsTest$Hello><param name=Who value=\"the page\">"
	    + "shown without servlets</servlet>!</html>\n");
	String r = request("GET /page.shtml HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.contains("\r\nContent-Type: text/html\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<html><b>Hi</b> Hello the page!</html>\n"));
	// a query parameter reaches the included servlet too
	r = request("GET /page.shtml?who=x HTTP/1.0\r\n\r\n");
	assertTrue(r, r.endsWith("\r\n\r\n<html><b>Hi</b> Hello x!</html>\n"));
	// a page that ends inside its servlet tag leaves the next page whole
	write(new File(root, "public_html/open.shtml"), "<servlet code=sun.server.http.HttpServiceServletsTest$Hello>\n");
	request("GET /open.shtml HTTP/1.0\r\n\r\n");
	r = request("GET /page.shtml?who=x HTTP/1.0\r\n\r\n");
	assertTrue(r, r.endsWith("\r\n\r\n<html><b>Hi</b> Hello x!</html>\n"));
	// as the filter of a response whose type mimeservlets.properties names
	write(new File(root, "public_html/page.phtml"), "<b>Hi</b> "
	    + "<servlet code=sun.server.http.HttpServiceServletsTest$Hello></servlet>!\n");
	r = request("GET /page.phtml?who=filter HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("\r\nContent-Type: text/html\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<b>Hi</b> Hello filter!\n"));
	// a servlet's answer of that type is filtered too, and the connection ends
	service.getServletInfo().loadServlet("typed", Typed.class.getName(), null, (String)null);
	r = request("GET /servlet/typed?who=servlet HTTP/1.0\r\n\r\n");
	assertTrue(r, r.endsWith("\r\n\r\n<b>Hi</b> Hello servlet!\r\n"));
    }

    /** A servlet answering the type that mimeservlets.properties filters. */
    public static class Typed extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
	    res.setContentType("text/x-server-parsed-html");
	    res.getOutputStream().println("<b>Hi</b> <servlet code=" + Hello.class.getName() + "></servlet>!");
	}
    }

    /** A servlet that fails after it has written a line, of the type given if any. */
    public static class Failing extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
	    if (req.getParameter("type") != null)
		res.setContentType(req.getParameter("type"));
	    res.getOutputStream().println("written");
	    throw new IOException("failed");
	}
    }

    @Test(timeout = 60000)
    public void whatAFailingServletWroteReachesTheClient() throws Exception {
	// the servlet of a rule, whose exception reaches the handler
	service.getServletInfo().loadServlet("failing", Failing.class.getName(), null, (String)null);
	((HttpServiceParameters)service.getServiceParameters()).getServletAliases().put("/failing", "failing");
	String r = request("GET /failing HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\nwritten\r\n"));
	// filtered, the line reaches the client and the connection ends
	r = request("GET /failing?type=text/x-server-parsed-html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\nwritten\r\n"));
    }

    @Test
    public void logAnalyzerCountsTheAccessLogAndItsHotPages() throws Exception {
	// the service as ServerProcess holds it once it has created it
	Field f = ServerProcess.class.getDeclaredField("serviceInstances");
	f.setAccessible(true);
	Hashtable services = (Hashtable)f.get(null);
	services.put("analyzed", service);
	try {
	    String q = "GET /servlet/loganalyzer?service=analyzed&action=";
	    long length = new File(root, "logs/web/access_log").length();
	    String r = request(q + "update&offset=0 HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	    assertTrue(r, r.endsWith("\r\n\r\noffset=" + length + "\n"));
	    r = request(q + "count&patterns=edu,com&field=host&type=day HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\nedu=2\n") && r.contains("\ncom=1\n"));
	    // any other pattern is matched in the lines of the log of that day
	    r = request(q + "count&patterns=b.html&field=url&type=day HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\nb.html=1\n"));
	    r = request(q + "hotpage HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\n/a.html=3\n"));
	    // from the offset on: the three requests above
	    request(q + "update&offset=" + length + " HTTP/1.0\r\n\r\n");
	    r = request(q + "hotpage HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\n/servlet/loganalyzer=4\n") && r.contains("\n/a.html=3\n"));
	    // read from the start again, nothing is counted twice
	    request(q + "update&offset=0 HTTP/1.0\r\n\r\n");
	    r = request(q + "hotpage HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\n/a.html=3\n"));
	    r = request(q + "update&offset=x HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\nerrorMessage=java.lang.NumberFormatException"));
	} finally {
	    services.remove("analyzed");
	}
    }

    /**
     * An origin on loopback that answers its connections with the answers given, in turn; the
     * requests it reads are kept in got.
     */
    static ServerSocket origin(final String[] answers, final StringBuffer got) throws IOException {
	final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	new Thread() {
	    public void run() {
		try {
		    for (int i = 0; i < answers.length; i++) {
			Socket s = ss.accept();
			InputStream in = s.getInputStream();
			StringBuffer req = new StringBuffer();
			while (req.indexOf("\r\n\r\n") < 0)
			    req.append((char)in.read());
			got.append(req);
			s.getOutputStream().write(answers[i].getBytes("ISO-8859-1"));
			s.close();
		    }
		    ss.close();
		} catch (IOException e) {
		}
	    }
	}.start();
	return ss;
    }

    @Test
    public void proxyFetchesFromTheOriginAndKeepsThePageInItsDiskCache() throws Exception {
	StringBuffer got = new StringBuffer();
	ServerSocket origin = origin(new String[] {
	    "HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 6\r\n\r\norigin",
	    "HTTP/1.0 404 Not Found\r\nContent-Type: text/plain\r\n\r\nnone"}, got);
	String url = "http://127.0.0.1:" + origin.getLocalPort();
	String r = request("GET " + url + "/doc.txt HTTP/1.0\r\nX-Test: one\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.contains("\r\nContent-Type: text/plain\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\norigin"));
	assertTrue(got.toString(), got.toString().startsWith("GET /doc.txt HTTP/1.1\r\n"));
	assertTrue(got.toString(), got.toString().contains("\r\nX-Test: one\r\n"));
	// the second time from the disk cache, without the origin
	r = request("GET " + url + "/doc.txt HTTP/1.0\r\n\r\n");
	assertTrue(r, r.endsWith("\r\n\r\norigin"));
	assertEquals(1, got.toString().split("GET ").length - 1);
	r = request("GET " + url + "/gone.txt HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 404 Not Found\r\n"));
	r = new String(Files.readAllBytes(new File(root, "logs/proxy_log").toPath()), "ISO-8859-1");
	assertTrue(r, r.contains("\"GET " + url + "/doc.txt HTTP/1.0\" 200 6\n"));
	origin.close();
	r = request("GET " + url + "/doc.txt HTTP/1.0\r\nPragma: no-cache\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 502 "));
    }

    @Test
    public void proxyGoesThroughItsProxyHostButNotForHostsInsideTheFirewall() throws Exception {
	StringBuffer viaProxy = new StringBuffer(), direct = new StringBuffer();
	ServerSocket proxy = origin(new String[] {"HTTP/1.0 200 OK\r\n\r\nproxy", "HTTP/1.0 200 OK\r\n\r\nproxy"}, viaProxy);
	ServerSocket origin = origin(new String[] {"HTTP/1.0 200 OK\r\n\r\norigin"}, direct);
	String url = "http://127.0.0.1:" + origin.getLocalPort();
	ProxyProperties pp = service.getProxyProperties();
	// loopback is not left out of proxying
	System.setProperty("http.nonProxyHosts", "");
	try {
	    pp.setHttpProxyPort(String.valueOf(proxy.getLocalPort()));
	    pp.setHttpProxyHost("127.0.0.1");
	    String r = request("GET " + url + "/out.txt HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.endsWith("\r\n\r\nproxy"));
	    assertTrue(viaProxy.toString(), viaProxy.toString().startsWith("GET " + url + "/out.txt HTTP/1.1\r\n"));
	    pp.addHostInsideFirewall("127.0.0.1");
	    r = request("GET " + url + "/in.txt HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.endsWith("\r\n\r\norigin"));
	    // an inside host that is down leaves the proxy set for the others
	    ServerSocket down = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	    down.close();
	    r = request("GET http://127.0.0.1:" + down.getLocalPort() + "/in.txt HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 502 "));
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    r = request("GET " + url + "/out2.txt HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.endsWith("\r\n\r\nproxy"));
	} finally {
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    pp.setHttpProxyHost(null);
	    System.clearProperty("http.nonProxyHosts");
	}
    }

    /**
     * An FTP origin on loopback, enough for the JDK's FTP client: it logs anyone in and sends
     * the one file it has in passive mode.
     */
    static ServerSocket ftpOrigin(final String name, final String data) throws IOException {
	final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	new Thread() {
	    public void run() {
		try {
		    Socket s = ss.accept();
		    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
		    PrintStream out = new PrintStream(s.getOutputStream(), true);
		    ServerSocket pasv = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		    out.print("220 ready\r\n");
		    for (String l; (l = in.readLine()) != null && !l.startsWith("QUIT"); ) {
			if (l.startsWith("USER"))
			    out.print("331 password\r\n");
			else if (l.startsWith("PASS"))
			    out.print(l.equals("PASS bad") ? "530 no\r\n" : "230 in\r\n");
			else if (l.startsWith("TYPE"))
			    out.print("200 type\r\n");
			else if (l.startsWith("EPSV"))
			    out.print("229 passive (|||" + pasv.getLocalPort() + "|)\r\n");
			else if (l.equals("RETR " + name)) {
			    out.print("150 sending\r\n");
			    Socket d = pasv.accept();
			    d.getOutputStream().write(data.getBytes("ISO-8859-1"));
			    d.close();
			    out.print("226 sent\r\n");
			} else
			    out.print("550 no\r\n");
		    }
		    out.print("221 bye\r\n");
		    s.close();
		    pasv.close();
		    ss.close();
		} catch (IOException e) {
		}
	    }
	}.start();
	return ss;
    }

    @Test
    public void ftpProxyFetchesAFileFromTheOrigin() throws Exception {
	ServerSocket origin = ftpOrigin("file.txt", "by ftp\n");
	String r = request("GET ftp://127.0.0.1:" + origin.getLocalPort() + "/file.txt HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.toLowerCase().contains("\r\ncontent-type: text/plain\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\nby ftp\n"));
	origin = ftpOrigin("file.txt", "");
	r = request("GET ftp://user:bad@127.0.0.1:" + origin.getLocalPort() + "/file.txt HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 400 "));
    }

    /** The services of the process by name, as ServerProcess holds them once it has created them. */
    static Hashtable services() throws Exception {
	Field f = ServerProcess.class.getDeclaredField("serviceInstances");
	f.setAccessible(true);
	return (Hashtable)f.get(null);
    }

    /**
     * A service with this test's configuration whose access log is the file given; as it finds
     * that log, it counts down finding, then waits the time given.
     */
    static HttpService loggingTo(final File log, final CountDownLatch finding, final long wait) {
	return new HttpService() {
	    protected ServiceConfiguration getConfiguration() {
		return service.getConfiguration();
	    }
	    public String getRealPath(String path, String docRoot) {
		finding.countDown();
		try {
		    Thread.sleep(wait);
		} catch (InterruptedException e) {
		}
		return log.getPath();
	    }
	};
    }

    @Test(timeout = 60000)
    public void logAnalyzerTakesOneUpdateAtATime() throws Exception {
	File log = new File(root, "logs/web/other_log");
	write(log, "f.host.org - - [01/Jan/1997:10:00:00 +0000] \"GET /other.html HTTP/1.0\" 200 5\n");
	CountDownLatch finding = new CountDownLatch(1);
	services().put("analyzed", service);
	services().put("other", loggingTo(log, finding, 2000));
	try {
	    final LogAnalyzerServlet analyzer = new LogAnalyzerServlet();
	    analyzer.init(null);
	    Thread other = new Thread() {
		public void run() {
		    try {
			analyzer.updateEntries("other", 0);
		    } catch (IOException e) {
		    }
		}
	    };
	    other.start();
	    // while the update of one service finds its log, that of another waits its turn
	    finding.await();
	    analyzer.updateEntries("analyzed", 0);
	    other.join();
	    // so the service of the last update keeps its own log
	    analyzer.updateEntries("analyzed", 0);
	    ExProperties pages = analyzer.getHotPages();
	    assertTrue(pages.toString(), pages.getProperty("/a.html") != null && pages.getProperty("/other.html") == null);
	} finally {
	    services().remove("analyzed");
	    services().remove("other");
	}
    }

    @Test
    public void logAnalyzerCountsARequestWithoutAVersion() throws Exception {
	File log = new File(root, "logs/web/old_log");
	write(log, "f.host.org - - [01/Jan/1997:10:00:00 +0000] \"GET /old.html\" 200 5\n");
	services().put("old", loggingTo(log, new CountDownLatch(1), 0));
	try {
	    LogAnalyzerServlet analyzer = new LogAnalyzerServlet();
	    analyzer.init(null);
	    assertEquals(String.valueOf(log.length()), analyzer.updateEntries("old", 0).getProperty("offset"));
	    assertEquals("1", analyzer.getHotPages().getProperty("/old.html"));
	} finally {
	    services().remove("old");
	}
    }
}
