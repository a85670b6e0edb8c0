package sun.server.http;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import sun.server.util.Log;

/**
 * The access log: one line per request in the common log format,
 * <pre>host - user [date] "request line" status bytes</pre>
 */
class CommonLog extends Log {
    /**
     * Locale.US keeps MMM in English month abbreviations whatever the default locale.
     * SimpleDateFormat is not thread-safe, and write is synchronized, which also guards it.
     */
    private SimpleDateFormat format =
	new SimpleDateFormat("dd/MMM/yyyy:HH:mm:ss Z", Locale.US);

    /**
     * Write the entry for a request IF THE LOG LEVEL IS AT LEAST ONE (1).
     */
    public synchronized void write(HttpRequest req, HttpResponse res) {
	if (level < 1)
	    return;
	date.setTime(System.currentTimeMillis());
	// Set on every entry, so a change to useGMT applies from the next line on.
	format.setTimeZone(useGMT ? TimeZone.getTimeZone("GMT") : TimeZone.getDefault());
	String user = req.getRemoteUser();
	try {
	    out.print(req.getRemoteAddr());
	    out.print(" - ");
	    out.print(user == null ? "-" : user);
	    out.print(" [");
	    out.print(format.format(date));
	    out.print("] \"");
	    out.print(req.requestLine.toString());
	    out.print("\" ");
	    out.print(res.getStatusCode());
	    out.print(" ");
	    out.println(res.getEntityBytes());
	} catch (IOException e) {
	    System.err.println("CommonLog.write() : " + e);
	}
    }
}
