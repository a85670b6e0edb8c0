/*
 * Drives the server's proxy with SampleServer.request, against Origin threads: small HTTP servers
 * on loopback that act as the remote hosts and record what reaches them. The proxy is switched on
 * once for the class. Each test changes fields of the shared ProxyProperties pp and resets them in
 * finally, because later tests use the same server. The tests check the relayed status, headers
 * and body, the disk cache and its no-cache bypass, the upstream proxy and hosts inside the
 * firewall, local host names, and the saving and reloading of the properties.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sun.server.http.SampleServer.request;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;
import org.junit.BeforeClass;
import org.junit.Test;

public class ProxyServletTest {
    static ProxyProperties pp;

    /** An origin server on loopback: answers each request with its body and counts them. */
    static class Origin extends Thread {
	ServerSocket ss;
	String answer;
	/**
	 * Incremented, together with the update of lastRequest, under the Origin's own lock, once for
	 * each answered connection.
	 */
	int requests;
	String lastRequest;

	Origin(String answer) throws Exception {
	    this.answer = answer;
	    ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	    // Daemon, so the endless accept loop does not keep the JVM running after the tests finish.
	    setDaemon(true);
	    start();
	}

	String url(String path) {
	    return "http://127.0.0.1:" + ss.getLocalPort() + path;
	}

	public void run() {
	    try {
		while (true) {
		    Socket s = ss.accept();
		    DataInputStream in = new DataInputStream(s.getInputStream());
		    String req = "", line;
		    int length = 0;
		    // Header lines are read up to the blank line and each is stored ending in \n instead
		    // of CRLF, which is the form the startsWith check in the first test expects.
		    while ((line = in.readLine()) != null && line.length() > 0) {
			req += line + "\n";
			if (line.toLowerCase().startsWith("content-length:"))
			    length = Integer.parseInt(line.substring(15).trim());
		    }
		    byte[] body = new byte[length];
		    in.readFully(body);
		    // The request body is echoed after answer, so a forwarded POST body shows up at the
		    // end of the response.
		    String reply = answer + new String(body);
		    synchronized (this) { requests++; lastRequest = req; }
		    OutputStream out = s.getOutputStream();
		    out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nX-Origin: yes\r\nContent-Length: "
			+ reply.length() + "\r\n\r\n" + reply).getBytes());
		    s.close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    @BeforeClass
    public static void enable() throws Exception {
	// Runs once before the first test; pp is the server's own properties object, so the tests
	// change the live settings.
	SampleServer.params().setEnableProxy(true);
	pp = SampleServer.server().getProxyProperties();
    }

    static String get(String url, String headers) throws Exception {
	// The final CRLF ends the header block, so headers must be empty or each line must end in
	// \r\n.
	return request("GET " + url + " HTTP/1.0\r\n" + headers + "\r\n");
    }

    @Test
    public void requestIsRelayedWithStatusHeadersAndPostBody() throws Exception {
	Origin origin = new Origin("from origin");
	String r = get(origin.url("/a.txt"), "");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("\r\nX-Origin: yes\r\n") && r.endsWith("\r\n\r\nfrom origin"));
	// The origin receives only the path and HTTP/1.1, even though the client sent an absolute URL
	// with HTTP/1.0.
	assertTrue(origin.lastRequest, origin.lastRequest.startsWith("GET /a.txt HTTP/1.1\n"));
	r = request("POST " + origin.url("/form") + " HTTP/1.0\r\nContent-Length: 5\r\n\r\na=1&b");
	// The 5 body bytes "a=1&b" reached the origin and came back after its answer.
	assertTrue(r, r.endsWith("\r\n\r\nfrom origina=1&b"));
    }

    @Test
    public void diskCacheServesRepeatsUntilNoCache() throws Exception {
	Origin origin = new Origin("from origin");
	File dir = Files.createTempDirectory("cache").toFile();
	// an entry kept from an earlier run
	new File(dir, "0.0").mkdir();
	FileOutputStream f = new FileOutputStream(new File(dir, "0.0/kept.txt"));
	f.write("kept".getBytes());
	f.close();
	f = new FileOutputStream(new File(dir, "metaFile"));
	// The single metaFile line maps the kept URL to its file under 0.0. The next assertions read
	// its body and a Last-modified header back from this entry.
	f.write((origin.url("/kept.txt") + "=" + dir + "/0.0/kept.txt:4:text/plain:784111777000:0\n").getBytes());
	f.close();
	pp.setDiskCachePath(dir.getPath());
	pp.setDiskCacheSize("100000");
	pp.setRamCacheEntrySize("100");
	pp.setDiskCacheOn("true");
	try {
	    String r = get(origin.url("/kept.txt"), "");
	    assertTrue(r, r.contains("\r\nLast-modified: Sun, 06 Nov 1994 08:49:37 GMT\r\n") && r.endsWith("\r\n\r\nkept"));
	    assertTrue(get(origin.url("/c.txt"), "").endsWith("\r\n\r\nfrom origin"));
	    r = get(origin.url("/c.txt"), "");
	    assertTrue(r, r.contains("\r\nX-Origin: yes\r\n") && r.endsWith("\r\n\r\nfrom origin"));
	    // Only the first /c.txt reached the origin: the kept file and the repeated /c.txt came
	    // from the cache, and the cached copy keeps X-Origin.
	    assertEquals(1, origin.requests);
	    assertTrue(get(origin.url("/c.txt"), "Pragma: no-cache\r\n").endsWith("\r\n\r\nfrom origin"));
	    assertEquals(2, origin.requests);
	} finally {
	    pp.setDiskCacheOn("false");
	    // Reverse order deletes files before the directories that hold them.
	    Files.walk(dir.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
	}
    }

    @Test
    public void upstreamProxyIsBypassedForHostsInsideTheFirewall() throws Exception {
	Origin origin = new Origin("from origin");
	Origin upstream = new Origin("from upstream");
	System.setProperty("http.nonProxyHosts", "");	// loopback too may go through a proxy
	try {
	    get(origin.url("/f"), "");
	    pp.setHttpProxyHost("127.0.0.1");
	    pp.setHttpProxyPort("" + upstream.ss.getLocalPort());
	    // With an upstream set, the request goes to it instead of to the origin.
	    assertTrue(get(origin.url("/f"), "").endsWith("\r\n\r\nfrom upstream"));
	    pp.addHostInsideFirewall("127.0.0.1");
	    assertTrue(get(origin.url("/f"), "").endsWith("\r\n\r\nfrom origin"));
	    // a host inside that can't be reached: the proxy is set again for the hosts outside
	    ServerSocket gone = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	    gone.close();
	    // The port was freed by the close, so nothing answers on it.
	    String r = get("http://127.0.0.1:" + gone.getLocalPort() + "/f", "");
	    assertTrue(r, r.startsWith("HTTP/1.0 502 "));
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    assertTrue(get(origin.url("/f"), "").endsWith("\r\n\r\nfrom upstream"));
	} finally {
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    // A null host clears the upstream so that later tests connect directly.
	    pp.setHttpProxyHost(null);
	    System.clearProperty("http.nonProxyHosts");
	}
    }

    @Test
    public void requestForThisServerItselfGoesThroughTheRules() throws Exception {
	pp.addLocalHost("www.local.example");
	try {
	    // A host name registered as local, with the server's own port, is answered from the
	    // server's own pages instead of being relayed.
	    String r = get("http://www.local.example:" + SampleServer.params().getPort() + "/index.html", "");
	    assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("Content-Type: text/html"));
	} finally {
	    pp.deleteLocalHost("www.local.example");
	}
    }

    @Test
    public void propertiesAreLoadedAndSaved() throws Exception {
	File file = File.createTempFile("proxy", ".properties");
	FileOutputStream f = new FileOutputStream(file);
	f.write(("InsideFirewall=*.inside.example,10.*\nLocalHosts=www.example\nFtpProxyHost=ftp.example\n"
	    + "DiskCachePath=/tmp/c\nDiskCacheSize=5000\nenable.diskCache=true\n").getBytes());
	f.close();
	ProxyProperties p = new ProxyProperties(file.getPath(), SampleServer.server());
	p.save();
	// Reloaded after save, so the assertions check what save wrote.
	p = new ProxyProperties(file.getPath(), SampleServer.server());
	file.delete();
	assertEquals("*.inside.example", p.matchHostInsideFirewall("a.inside.example"));
	assertEquals(null, p.matchHostInsideFirewall("outside.example"));
	assertEquals("www.example", p.matchLocalHost("www.example"));
	// The FTP port is not in the file and reads back as 8080.
	assertEquals("ftp.example:8080", p.getFtpProxyHost() + ":" + p.getFtpProxyPort());
	assertEquals("/tmp/c 5000 true", p.getDiskCachePath() + " " + p.getDiskCacheSize() + " " + p.getDiskCacheOn());
    }
}
