package sun.server.http;

import static org.junit.Assert.assertTrue;
import static sun.server.http.SampleServer.request;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;

public class FtpProxyServletTest {

    /** An FTP server on loopback with the files /pub/hello.txt and /pub/big.txt, speaking enough FTP for the JDK's client. */
    static class FtpOrigin extends Thread {
	ServerSocket ss = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
	/**
	 * Written by the session thread on QUIT and read by the test thread, hence volatile.
	 */
	volatile boolean quit;

	FtpOrigin() throws Exception {
	    setDaemon(true);
	    // Serving starts from the constructor; as a daemon, a thread blocked in accept() does not
	    // keep the JVM alive.
	    start();
	}

	public void run() {
	    try {
		// Sessions are served one after another until accept or I/O fails; any exception ends the
		// thread silently.
		while (true) {
		    Socket s = ss.accept();
		    DataInputStream in = new DataInputStream(s.getInputStream());
		    PrintStream out = new PrintStream(s.getOutputStream(), true);
		    ServerSocket data = null;
		    String dir = "/", cmd;
		    out.print("220 ready\r\n");
		    while ((cmd = in.readLine()) != null) {
			// The argument is everything after the first space, or empty for a bare command.
			String arg = cmd.indexOf(' ') < 0 ? "" : cmd.substring(cmd.indexOf(' ') + 1);
			if (cmd.startsWith("USER")) out.print("331 password\r\n");
			else if (cmd.startsWith("PASS")) out.print("230 logged in\r\n");
			else if (cmd.startsWith("TYPE")) out.print("200 type set\r\n");
			else if (cmd.startsWith("CWD")) {
			    // CWD only appends, so CWD pub from the root gives /pub/, the one directory
			    // answered 250; any other path, or a second CWD, gets 550.
			    dir = dir + arg + "/";
			    out.print(dir.equals("/pub/") ? "250 ok\r\n" : "550 no such directory\r\n");
			} else if (cmd.equals("EPSV ALL")) out.print("200 ok\r\n");
			else if (cmd.equals("EPSV")) {
			    // Each EPSV opens a fresh data socket with a backlog of 1, and RETR accepts on the
			    // most recent one.
			    data = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
			    out.print("229 Entering Extended Passive Mode (|||" + data.getLocalPort() + "|)\r\n");
			} else if (cmd.startsWith("RETR") && (dir + arg).equals("/pub/hello.txt")) {
			    Socket d = data.accept();
			    out.print("150 sending (14 bytes)\r\n");
			    d.getOutputStream().write("Hello by FTP\r\n".getBytes());
			    d.close();
			    out.print("226 done\r\n");
			} else if (cmd.startsWith("RETR") && (dir + arg).equals("/pub/big.txt")) {
			    Socket d = data.accept();
			    out.print("150 sending (8192 bytes)\r\n");
			    d.getOutputStream().write(new byte[8192]);
			    d.close();
			    out.print("226 done\r\n");
			} else if (cmd.startsWith("QUIT")) {
			    // Set before the reply, so the test sees it once the client has sent QUIT.
			    quit = true;
			    out.print("221 bye\r\n");
			    break;
			} else out.print("550 no\r\n");
		    }
		    s.close();
		}
	    } catch (Exception e) {
	    }
	}
    }

    @Test
    public void ftpUrlIsFetchedThroughTheJdkFtpHandler() throws Exception {
	// The proxy switch lives in the shared parameters, so each test turns it on for itself.
	SampleServer.params().setEnableProxy(true);
	String url = "ftp://127.0.0.1:" + new FtpOrigin().ss.getLocalPort();
	String r = request("GET " + url + "/pub/hello.txt HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("\r\ncontent-type: text/plain\r\n"));
	assertTrue(r, r.endsWith("\r\n\r\nHello by FTP\r\n"));
	r = request("GET " + url + "/pub/none.txt HTTP/1.0\r\n\r\n");
	// A missing file answers 400, not a success page.
	assertTrue(r, r.startsWith("HTTP/1.0 400 "));
    }

    @Test
    public void theFtpConnectionIsClosedWhenTheClientGoesAway() throws Exception {
	SampleServer.params().setEnableProxy(true);
	FtpOrigin origin = new FtpOrigin();
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	// The connection is set up by hand so the handler gets a socket whose peer has already reset
	// it.
	Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	Socket s = ss.accept();
	ss.close();
	client.getOutputStream().write(("GET ftp://127.0.0.1:" + origin.ss.getLocalPort() + "/pub/big.txt HTTP/1.0\r\n\r\n").getBytes());
	// A linger time of 0 makes close() send a reset instead of a normal close.
	client.setSoLinger(true, 0);
	client.close();	// gone with a reset before the answer
	((HttpServerHandler)SampleServer.server().createHandler()).handleConnection(s);
	assertTrue(origin.quit);
    }

    @Test
    public void upstreamFtpProxyIsBypassedForHostsInsideTheFirewall() throws Exception {
	SampleServer.params().setEnableProxy(true);
	ProxyProperties pp = SampleServer.server().getProxyProperties();
	String url = "ftp://127.0.0.1:" + new FtpOrigin().ss.getLocalPort() + "/pub/hello.txt";
	System.setProperty("ftp.nonProxyHosts", "");	// loopback too may go through a proxy
	try {
	    pp.setFtpProxyHost("127.0.0.1");
	    // The upstream is a plain Origin from ProxyServletTest that answers "from upstream", so a
	    // reply ending that way shows the request went through it.
	    pp.setFtpProxyPort("" + new ProxyServletTest.Origin("from upstream").ss.getLocalPort());
	    assertTrue(request("GET " + url + " HTTP/1.0\r\n\r\n").endsWith("\r\n\r\nfrom upstream"));
	    pp.addHostInsideFirewall("127.0.0.1");
	    assertTrue(request("GET " + url + " HTTP/1.0\r\n\r\n").endsWith("\r\n\r\nHello by FTP\r\n"));
	} finally {
	    // Restores the shared proxy settings and the system property for later tests, even when an
	    // assertion fails.
	    pp.deleteHostInsideFirewall("127.0.0.1");
	    pp.setFtpProxyHost(null);
	    System.clearProperty("ftp.nonProxyHosts");
	}
    }
}
