package sun.net.www.https;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import sun.server.misc.RegexpPool;
import sun.net.www.http.HttpClient;
import sun.net.www.protocol.http.HttpURLConnection;
import sun.security.AuthContext;
import sun.security.ssl.SSLSocket;
import sun.security.x509.X509Cert;

/**
 * This class extends <code>HttpClient</code> and provides an implementation
 * for the HTTPS protocol.
 *
 * HTTPS by default uses port 443.
 *
 * @see HttpClient
 */

public final
class HttpsClient extends HttpClient
{
    private static String secureTunnelHost;
    private static int secureTunnelPort;
    private static RegexpPool dontProxy;

    private static final int httpsPortNumber = 443;

    private String instTunnelHost;
    private int instTunnelPort;

    static {
	resetSecureProperties();
    }

    protected int getDefaultPort() { return httpsPortNumber; }

    public static synchronized void resetSecureProperties() {
        String secure = System.getProperty ("https.proxyHost");
        if( secure != null && !"".equals (secure)) {
                // secure proxy defined
                secureTunnelHost = secure;
                secureTunnelPort = Integer.getInteger ("https.proxyPort", 80).intValue();
        }
	else {
	    // secure proxy not defined
                secureTunnelHost = null;
                secureTunnelPort = 80;
        }
	dontProxy = new RegexpPool();
	secure = System.getProperty ("http.nonProxyHosts");
	if (secure != null) {
	    StringTokenizer tokenizer = new StringTokenizer (secure, "|", false);
	    try {
		while(tokenizer.hasMoreTokens()) {
		    dontProxy.add (tokenizer.nextToken().toLowerCase(), new Boolean (true));
	        }
	    }
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
    }

    public HttpsClient (URL url) throws IOException {
	super (url, true);
    }

    public static HttpClient New (URL url) throws IOException {
	HttpsClient httpClient;
	httpClient = (HttpsClient) kac.get (url, null);
	if (httpClient == null)
	    httpClient = new HttpsClient (url);
	else
	    httpClient.url = url;
	return httpClient;
    }

    protected boolean isNonProxyHost() {
	// match the host name ignoring case, then its IP address
        if (dontProxy.match(url.getHost().toLowerCase()) != null) {
            return true;
        } else {
	    try {
		String ip = InetAddress.getByName(url.getHost()).getHostAddress();
		if (dontProxy.match (ip) != null) {
		    return true;
		}
	    } catch (UnknownHostException e) {
	    }
	}
	return false;
    }

    //Override connect() so we provide for tunneling
    protected Socket doConnect (String host, int port)
	throws IOException, UnknownHostException
    {
	instTunnelHost = secureTunnelHost;
	instTunnelPort = secureTunnelPort;

	if (instTunnelPort < 0)
	    instTunnelPort = super.getDefaultPort();
	SSLSocket sock;
	if (instTunnelHost != null && !isNonProxyHost()) {
	    try {
		Socket httpSock = new Socket (instTunnelHost, instTunnelPort);
		doTunnelHandshake (httpSock, host, port);
		sock = new SSLSocket (httpSock, AuthContext.getDefault());

	      } catch (IOException e) {
		// tunneling failed, fall back to a direct connection
		try {
		  sock = new SSLSocket (host, port);
		} catch (IOException i) {
		  throw e;
		}
	      }
	} else {
	    sock = new SSLSocket (host, port);
	}

	/*
	 * forces a handshake
	 */
	sock.getOutputStream().write(new byte[0]);

	/* Verify the certificate */ {
	    X509Cert[] peerChain = sock.getPeerCertificateChain();
	    if (peerChain == null || peerChain.length == 0) {
		sock.close();
		throw new IOException(
		    "HTTPS server <" + url.getHost() + "> presented no certificate");
	    }

	    /*
	     * Verify that the cert names the server we're connecting to.
	     * Without this check, we have only the assurance that the
	     * certificate is signed by someone we trust (the TTP CA); we
	     * do not know that the session we have setup is to the
	     * server we believe.
	     */

	    String server = url.getHost();
	    String commonName = peerChain[0].getSubjectName().getCommonName();

	    if (commonName == null || !commonName.equalsIgnoreCase(server))
		throw new IOException(
		    "HTTPS hostname wrong:  should be <" + server + ">, but cert says <"
		    + commonName + ">");

	}

	return sock;
    }

    private void doTunnelHandshake (Socket tunnel, String host, int port)
    throws IOException
    {
	OutputStream out = tunnel.getOutputStream();
	String s =	"CONNECT " + host + ":" + port + " HTTP/1.0\n"
			+ "User-Agent: " + HttpURLConnection.userAgent;
	byte b[];
	try {
		/*
		 * We really do want ASCII7 -- the http protocol doesn't change
		 * with locale.
		 */
	    b = s.getBytes("ASCII7");
	} catch (UnsupportedEncodingException ignored) {
	    /*
	     * If ASCII7 isn't there, something serious is wrong, but
	     * Paranoia Is Good (tm)
	     */
	    b = s.getBytes();
	}
	out.write(b);
	out.write('\r');
	out.write('\n');
	out.write('\r');
	out.write('\n');
	out.flush();

	byte reply[] = new byte[200];
	int replyLen = 0;
	int newlinesSeen = 0;
	boolean headerDone = false;	/* Done on first newline */

	InputStream in = tunnel.getInputStream();

	while (newlinesSeen < 2) {
	    int i = in.read();
	    if (i < 0) {
		throw new IOException ("Unexpected EOF from proxy");
	    }
	    if (i == '\n') {
		headerDone = true;
		++newlinesSeen;
	    } else if (i != '\r') {
		newlinesSeen = 0;
		if (!headerDone && replyLen < reply.length) {
		    reply[replyLen++] = (byte) i;
		}
	    }
	}

	String replyStr;
	try {
		replyStr = new String(reply, 0, replyLen, "ASCII7");
	} catch (UnsupportedEncodingException ignored) {
		replyStr = new String(reply, 0, replyLen);
	}

	/* We asked for HTTP/1.0; a proxy may answer in HTTP/1.0 or 1.1 */
	if (!replyStr.startsWith("HTTP/1.0 200")
		&& !replyStr.startsWith("HTTP/1.1 200")) {
	    throw new IOException ("Unable to tunnel through " + instTunnelHost
	    + ":" + instTunnelPort + ".  Proxy returns \"" + replyStr + "\"");
	}
    }
}
