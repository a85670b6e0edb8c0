/*
 * Serves https URL connections with HttpsClient objects: connect takes one through
 * HttpsClient.New, which may reuse a kept-alive client, and proxied clients are refused.
 */
package sun.net.www.protocol.https;

import java.io.IOException;
import java.net.URL;

import sun.net.www.http.HttpClient;
import sun.net.www.https.HttpsClient;
import sun.net.www.protocol.http.HttpURLConnection;

/** A class to represent a Java Secure Connection
 **/

class HttpsURLConnection extends HttpURLConnection {

    // overrides HttpURLConnection

    protected HttpClient getNewClient (URL url)
    throws IOException
    {
	return new HttpsClient (url);
    }

    protected HttpClient getProxiedClient (URL proxyURL, String proxy, int port)
    throws IOException
    {
	throw new IOException ("HTTPS proxying not supported");
    }

    HttpsURLConnection (URL u, Handler  handler)
    throws IOException {
	super (u, handler);
    }

    public void connect() throws IOException {
	// Later calls return here, so the client already held in http is kept.
	if (connected)
	    return;

	// see if we are actually using https
	if ("https".equals(url.getProtocol())) {
	  // Only an exact "https" protocol gets a client; any other still ends up marked connected.
	  http = HttpsClient.New(url);
	}
  
	connected =  true;
    }
}
