/*
 * Exercises an HttpServer built over the sample root. One test runs the real main in a child JVM
 * and checks its console output and event log. Most tests send raw request text through
 * SampleServer.request and check status lines, headers and bodies for files, directory listings,
 * redirects, chunked keep-alive replies, forbidden paths and error pages. The keep-alive limit
 * test plays both ends of a loopback socket and hands the server side to a handler directly. The
 * last test checks that HttpServletInfo saves its servlet startup list without leaving the file
 * open.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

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
	// Set before the server is built, so that it serves server_root.
	System.setProperty("server.root", "server_root");
	server = new HttpServer();
    }

    static String request(String request) throws Exception {
	return SampleServer.request(server, request);
    }

    @Test
    public void startPrintsExpiryAndExitsThroughTheLogs() throws Exception {
	File eventLog = new File("server_root/logs/event_log");
	// The log's length before the child starts, so that only the lines the child appends are
	// examined.
	long before = eventLog.length();
	// A separate JVM runs main; stderr is merged, so out holds everything the child printed.
	Process p = new ProcessBuilder(SampleServer.java("-Dserver.root=server_root", "sun.server.http.HttpServer"))
	    .redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(0, p.waitFor());
	assertTrue(out, out.startsWith("The server license has expired on Sat Mar 15"));
	RandomAccessFile log = new RandomAccessFile(eventLog, "r");
	log.seek(before);
	// Reads only the bytes appended since the child started.
	byte[] b = new byte[(int)(log.length() - before)];
	log.readFully(b);
	log.close();
	assertTrue(new String(b), new String(b).contains("] Server exiting with status 0"));
    }

    @Test
    public void fileServletServesFilesDirectoriesAndListingsAndRefusesDotDot() throws Exception {
	String r = request("GET /index.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.contains("\r\nContent-Type: text/html\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\n<HTML><HEAD><TITLE>Welcome</TITLE></HEAD>\n"
	    + "<BODY><H1>Welcome</H1>\nThe server is running. See the <A HREF=\"icons/\">icons</A>.\n</BODY></HTML>\n"));
	r = request("GET /icons HTTP/1.0\r\n\r\n");
	// A directory named without a trailing slash is redirected to the slash form, with an absolute
	// Location on localhost:8080.
	assertTrue(r, r.startsWith("HTTP/1.0 302 Moved Temporarily\r\n"));
	assertTrue(r, r.contains("\r\nLocation: http://localhost:8080/icons/\r\n"));
	r = request("GET / HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("<H1>Welcome</H1>"));
	r = request("GET /icons/ HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("<H1>Index of /icons/</H1>"));
	assertTrue(r, r.contains("<A HREF=\"/\"><IMG ALIGN=absbottom BORDER=0 SRC=/icons/back.gif>"));
	assertTrue(r, r.contains("<A HREF=\"dir.gif\"><IMG ALIGN=absbottom BORDER=0 SRC=/icons/file.gif>dir.gif</A>"));
	// A path whose .. segments climb out of the document root gets 403, and the body must not leak
	// the properties file's content.
	r = request("GET /icons/../../admin/httpd.properties HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 403 Forbidden\r\n") && !r.contains("server.port"));
    }

    @Test
    public void keepAliveSendsABodyOfUnknownLengthInChunksAndEndsIt() throws Exception {
	// Two pipelined requests on one connection: the HTTP/1.1 listing has no known length, so it is
	// sent chunked and ended by a 0 chunk, and the second reply follows on the same connection.
	String r = request("GET /icons/ HTTP/1.1\r\nHost: localhost\r\nConnection: Keep-Alive\r\n\r\n"
	    + "GET /index.html HTTP/1.1\r\nHost: localhost\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.1 200 OK\r\n") && r.contains("\r\nTransfer-Encoding: chunked\r\n\r\n1"));
	assertTrue(r, r.contains("</PRE></BODY>\r\n\r\n0\r\n\r\nHTTP/1.0 200 OK\r\n"));
	assertTrue(r, r.endsWith("</BODY></HTML>\n"));
    }

    @Test
    public void keepAliveEndsAtTheKeepAliveCountOrWhenTheClientResets() throws Exception {
	// n is the server's keep-alive limit; n+1 requests are sent so the limit is passed by one.
	int n = ((HttpServerParameters) server.getServerParameters()).getKeepAliveCount();
	String requests = "";
	for (int i = 0; i <= n; i++)
	    requests += "GET /index.html HTTP/1.0\r\nConnection: Keep-Alive\r\n\r\n";
	// Port 0 picks a free port on loopback; the test is both client and acceptor.
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	Socket s = ss.accept();
	client.getOutputStream().write(requests.getBytes("ISO-8859-1"));
	// Closing the output gives the handler end of input after the last request, so
	// handleConnection returns instead of waiting.
	client.shutdownOutput();
	((HttpServerHandler)server.createHandler()).handleConnection(s);
	String r = new String(client.getInputStream().readAllBytes(), "ISO-8859-1");
	client.close();
	// Counts the 200 status lines: splitting on them gives one more piece than there are matches.
	// For example, with n = 5, six requests are sent and five replies are expected.
	assertEquals(r, n, r.split("HTTP/1.0 200 OK").length - 1);
	// a client that drops the connection with a reset: the handler's read fails, and it closes the socket
	client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	s = ss.accept();
	ss.close();
	// Linger 0 makes close send a reset instead of a normal close.
	client.setSoLinger(true, 0);
	client.close();
	((HttpServerHandler)server.createHandler()).handleConnection(s);
	assertTrue(s.isClosed());
    }

    @Test
    public void errorServletSendsErrorPageOrBuiltInPage() throws Exception {
	String r = request("GET /missing.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 404 Not Found\r\n"));
	// The 404 page comes from the error files with a base href line put in front of it.
	assertTrue(r, r.contains("\r\n\r\n<base href=http://localhost:8080/>\r\n<HTML><HEAD><TITLE>404 Not Found"));
	// no errors/400.html: the built-in page
	r = request("PUT /index.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 400 Bad Request\r\n"));
	assertTrue(r, r.contains("\r\n\r\n<HEAD><TITLE>400 Bad Request</TITLE></HEAD>\r\n<H1>400 Bad Request</H1><BODY>\r\n</BODY>\r\n"));
    }

    @Test
    public void servletInfoWithoutStartupListStartsAddsAndSavesClosingTheFile() throws Exception {
	// Temporary properties that define servlet "file" but no startup list.
	File f = File.createTempFile("servlets", ".properties");
	java.nio.file.Files.write(f.toPath(), "file.code=sun.server.http.FileServlet\n".getBytes("ISO-8859-1"));
	HttpServletInfo info = new HttpServletInfo(server, f.getPath());
	info.loadStartupServlets();
	assertTrue(!info.checkServletStartup("file"));
	info.removeServletStartup("file");
	info.addServletStartup("file");
	assertTrue(info.checkServletStartup("file"));
	// Counts this file's open descriptors before save, so that the check afterwards shows save
	// left no more open.
	int open = openCount(f);	// the stream the properties were read from may be open still
	info.save("servlets");
	assertTrue(openCount(f) <= open);
	java.util.Properties saved = new java.util.Properties();
	saved.load(new java.io.FileInputStream(f));
	// Saving with prefix "servlets" writes the list under servlets.startup.
	assertEquals("file", saved.getProperty("servlets.startup").trim());
	f.delete();
    }

    /**
     * Linux only: each entry in /proc/self/fd is a symbolic link to an open file, compared here
     * with the file's canonical path.
     */
    static int openCount(File f) throws java.io.IOException {
	java.nio.file.Path target = f.getCanonicalFile().toPath();
	int n = 0;
	for (File fd : new File("/proc/self/fd").listFiles()) {
	    try {
		if (java.nio.file.Files.readSymbolicLink(fd.toPath()).equals(target))
		    n++;
	    } catch (java.io.IOException e) {
		// closed meanwhile
	    }
	}
	return n;
    }
}
