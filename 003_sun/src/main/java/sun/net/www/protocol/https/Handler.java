package sun.net.www.protocol.https;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

/** The stream handler of https URLs: opens an HttpsURLConnection. */
public class Handler extends sun.net.www.protocol.http.Handler {

    protected URLConnection openConnection(URL u) throws IOException {
	// The connection keeps this handler.
	return new HttpsURLConnection(u, this);
    }

    protected int getDefaultPort() {
	// Used when the URL gives no port.
	return 443;
    }
}
