package sun.server.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.server.SampleRoot;
import sun.server.ServiceConfiguration;

/**
 * The HTTP service built from the sample root (server_root); each request goes over a real
 * loopback connection to a handler from createHandler(), as the service's accept loop hands it.
 */
public class HttpServiceHandlerTest {
    static HttpService service;
    static String base;

    @BeforeClass
    public static void build() throws Exception {
	System.setProperty("server.root", "server_root");
	service = new HttpService();
	service.init(new ServiceConfiguration(new File("server_root/admin/properties/process/javawebserver/web")));
	base = "http://" + service.getServiceParameters().getHost() + ":8080/";
    }

    static String request(String request) throws Exception {
	return request(service, request);
    }

    /** The answer of the service's handler to one request over a loopback connection. */
    static String request(HttpService service, String request) throws Exception {
	return request((HttpServiceHandler)service.createHandler(), request);
    }

    /** The answer of a handler to one request over a loopback connection. */
    static String request(HttpServiceHandler handler, String request) throws Exception {
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	Socket s = ss.accept();
	ss.close();
	client.getOutputStream().write(request.getBytes("ISO-8859-1"));
	handler.handleConnection(s);
	InputStream in = client.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	client.close();
	return out.toString("ISO-8859-1");
    }

    /** The HTTP service built from a server root, such as a changed copy of the sample. */
    static HttpService build(File root) throws Exception {
	String serverRoot = System.getProperty("server.root");
	System.setProperty("server.root", root.getPath());
	try {
	    HttpService service = new HttpService();
	    service.init(SampleRoot.serviceConfiguration(root));
	    return service;
	} finally {
	    SampleRoot.restoreServerRoot(serverRoot);
	}
    }

    static void write(File f, String s) throws Exception {
	FileOutputStream out = new FileOutputStream(f);
	out.write(s.getBytes("ISO-8859-1"));
	out.close();
    }

    @Test
    public void fileServletServesFilesFromCacheDirectoriesAndListings() throws Exception {
	File f = new File("server_root/public_html/cached.txt");
	try {
	    write(f, "one\n");
	    long modified = f.lastModified();
	    String r = request("GET /cached.txt HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	    assertTrue(r, r.contains("\r\nContent-Type: text/plain\r\n"));
	    assertTrue(r, r.contains("\r\nContent-Length: 4\r\n"));
	    assertTrue(r, r.endsWith("\r\n\r\none\n"));
	    // the date the server sent is not modified since; a HEAD from the cache has no body
	    String lm = r.substring(r.indexOf("Last-Modified: ") + 15, r.indexOf("\r\n", r.indexOf("Last-Modified: ")));
	    assertTrue(request("GET /cached.txt HTTP/1.0\r\nIf-Modified-Since: " + lm + "\r\n\r\n").startsWith("HTTP/1.0 304 "));
	    r = request("HEAD /cached.txt HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.contains("\r\nContent-Length: 4\r\n") && r.endsWith("\r\n\r\n"));
	    // the same file, changed but not newer, comes from the RAM cache
	    write(f, "two\n");
	    f.setLastModified(modified);
	    assertTrue(request("GET /cached.txt HTTP/1.0\r\n\r\n").endsWith("\r\n\r\none\n"));
	    r = request("GET /cached.txt HTTP/1.0\r\nIf-Modified-Since: Fri, 31 Dec 2100 23:59:59 GMT\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 304 Not Modified\r\n"));
	} finally {
	    f.delete();
	}
	String r = request("GET /system/icons HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 Moved Temporarily\r\n"));
	assertTrue(r, r.contains("\r\nLocation: " + base + "system/icons/\r\n"));
	r = request("GET /system/icons/ HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.contains("<H1>Index of /system/icons/</H1>"));
	assertTrue(r, r.contains("<A HREF=\"/system/\"><IMG ALIGN=absbottom BORDER=0 SRC=\"/system/icons/back.gif\">Up to higher level directory</A><BR>"));
	assertTrue(r, r.contains("<A HREF=\"file.gif\"><IMG ALIGN=absbottom BORDER=0 SRC=\"/system/icons/file.gif\">file.gif</A><BR>"));
	r = request("GET / HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n" + new String(Files.readAllBytes(new File("server_root/public_html/index.html").toPath()), "ISO-8859-1")));
	r = request("GET /../admin/properties/process/javawebserver/process.properties HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 403 Forbidden\r\n"));
    }

    @Test
    public void errorServletSendsTheErrorFileWithItsBase() throws Exception {
	String r = request("GET /nothere.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 404 Not Found\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<base href=" + base + ">\r\n"
	    + new String(Files.readAllBytes(new File("server_root/system/errors/404.html").toPath()), "ISO-8859-1")));
	// the error file is closed once sent
	assertFalse(HttpServiceServletsTest.isOpen(new File("server_root/system/errors/404.html")));
    }

    @Test
    public void keptAliveConnectionTakesTheNextRequest() throws Exception {
	String r = request("GET /index.html HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\nGET /nothere.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("\r\nConnection: Keep-Alive\r\n"));
	assertTrue(r, r.contains("</html>\nHTTP/1.0 404 Not Found\r\n"));
    }

    /** A servlet that sends its answer, then fails. */
    public static class AnswerThenFail extends HttpServlet {
	public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
	    res.setContentLength(2);
	    res.getOutputStream().print("ok");
	    throw new IOException("failed after its answer");
	}
    }

    @Test
    public void servletThatFailsEndsTheKeptAliveConnection() throws Exception {
	Rules rules = ((HttpServiceParameters)service.getServiceParameters()).getServletAliases();
	service.getServletInfo().loadServlet("failing", AnswerThenFail.class.getName(), null, (String)null);
	rules.put("/failing", "failing");
	try {
	    // the posted data the servlet left unread is not taken for the next request
	    String r = request("POST /failing HTTP/1.0\r\nConnection: Keep-Alive\r\nContent-Length: 3\r\n\r\na=1"
		+ "GET /index.html HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\nok"));
	} finally {
	    rules.remove("/failing");
	    service.getServletInfo().removeServlet("failing");
	}
    }

    @Test
    public void requestTakesItsOwnMethodAfterAnOverriddenOne() throws Exception {
	HttpServiceHandler handler = (HttpServiceHandler)service.createHandler();
	handler.req.setMethod("FILTER");	// as the filter manager sets it on its request
	String r = request(handler, "GET /index.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
    }

    @Test
    public void virtualHostsServeARequestWithAnEmptyHost() throws Exception {
	File root = SampleRoot.copy();
	ServiceConfiguration conf = SampleRoot.serviceConfiguration(root);
	conf.setGroupProperty("doc", "doc.root.www", "public_html");
	conf.setGroupProperty("service", "enable.virtualHosts", "true");
	String r = request(build(root), "GET /index.html HTTP/1.0\r\nHost: \r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
    }

    @Test
    public void rulesMapAPrefixToAServletAndAnUnknownMethodGets400() throws Exception {
	Rules rules = ((HttpServiceParameters)service.getServiceParameters()).getServletAliases();
	rules.put("/docs", "file");
	try {
	    // "/docs" is the servlet path; the file servlet serves the path info after it
	    String r = request("GET /docs/index.html HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("<h1>Sample server</h1>"));
	    // "/docsx" is not under "/docs": the "/" rule takes it
	    r = request("GET /docsx/index.html HTTP/1.0\r\n\r\n");
	    assertTrue(r, r.startsWith("HTTP/1.0 404 Not Found\r\n"));
	} finally {
	    rules.remove("/docs");
	}
	// no 400.html: the error servlet sends the plain page
	String r = request("FOO /index.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 400 Bad Request\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<HEAD><TITLE>400 Bad Request</TITLE></HEAD>\r\n<BODY><H1>400 Bad Request</H1>\r\n</BODY>\r\n"));
	// a request without a protocol gets the body alone
	r = request("GET /index.html\r\n");
	assertTrue(r, r.startsWith("<html>"));
	// a request line without a URI is refused before a protocol is known
	r = request("GET\r\n");
	assertTrue(r, r.startsWith("<HEAD><TITLE>400 Bad Request</TITLE></HEAD>"));
    }
}
