package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;

import sun.server.log.Log;
import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;
import sun.servlet.http.MessageBytes;

public 
class HttpLog extends Log {
    static String localTimeOffset;

    private static final String[] MONTHS = {
	"Jan", "Feb", "Mar", "Apr", "May", "Jun",
	"Jul", "Aug", "Sep", "Oct", "Nov", "Dec"
    };

    /**
     * Off by default: the numeric address is logged instead of a host name.
     */
    private boolean resolve = false;

    // Local time zone offset as hours and minutes, each zero-padded to two digits.
    static {
	// The offset is in minutes. For example, 330 gives hours 5 and minutes 30, so the text is
	// "0530".
	int offset = new Date(System.currentTimeMillis()).getTimezoneOffset();
	int hours = offset / 60;
	int minutes = offset % 60;
	localTimeOffset = (hours <= 9 ? "0" + hours : String.valueOf(hours))
	    + (minutes <= 9 ? "0" + minutes : String.valueOf(minutes));
    }

    public 
    HttpLog() {
    }
    
    
    public 
    HttpLog(OutputStream stream) {
	super(stream);
    }
    
    
    /*
     * Supplemental options: dns, nodns.
     */
    public
    void setOptions(String options) {
	super.setOptions(options);
	
	if (this.options == null) {
	    return;
	}

	// Later options override earlier ones, so "nodns dns" ends up resolving.
	for (int i=0; i < this.options.length; i++) {
	    if (this.options[i].equals("dns")) {
		this.resolve = true;
	    } else if (this.options[i].equals("nodns")) {
		this.resolve = false;
	    }
	}
    }
    

    /*
     * Write a log entry for the given request and response.
     * The write to the output stream is synchronized to avoid clobbering it.
     */
    public 
    void write(HttpRequest req, HttpResponse resp) {
	int n, status;
	String host;
	String user;
	MessageBytes request;

	// Fast logging:
	//
	if (this.level > 0) {
	    // Start with a small buffer; it is doubled whenever a record overflows it.
	    int buflen = 128;

	    // Each pass rebuilds the whole record from the start. An overflow retries with twice the
	    // buffer, for example 128, then 256, then 512.
	    while (true) {
		int j = 0;
		byte buffer[] = new byte[buflen];
		try {
		    n = 0;
		    // First field, remote host IP address or name.
		    if (this.resolve == false) {
			host = req.getRemoteAddr();
		    } else {
			host = req.getRemoteHost();
		    }
		    if (host == null) {
			// Field entry not available
			buffer[n++] = '-';
		    } else {
			// Field entry exists.
			int l = host.length();
			// Overflowing the buffer throws IndexOutOfBoundsException, which is caught below to
			// trigger a retry.
			host.getBytes(0, l, buffer, n);
			n += l;
		    }
		    buffer[n++] = ' ';

		    // Second field, normally not used.
		    buffer[n++] = '-';
		    buffer[n++] = ' ';

		    // Third field, the remote user.
		    user = req.getRemoteUser();
		    if (user == null) {
			// Field entry not available
			buffer[n++] = '-';
		    } else {
			// Field entry exists.
			int l = user.length();
			user.getBytes(0, l, buffer, n);
			n += l;
		    }
		    buffer[n++] = ' ';

		    // Fourth field, the date.
		    String date;
		    if (this.useGMT) {
			date = CommonLogFormatDate.currentGmtTime();
		    } else {
			date = CommonLogFormatDate.currentLocalTime();
		    }
		    int l = date.length();
		    date.getBytes(0, l, buffer, n);
		    n += l;
		    buffer[n++] = ' ';

		    // Fifth field, request string.
		    buffer[n++] = (byte)'"';
		    request = req.getRequestLine();
		    l = request.getLength();
		    j = request.getOffset();
		    // arraycopy also throws IndexOutOfBoundsException when the request line does not fit.
		    System.arraycopy(request.getBytes(), j, buffer, n, l);
		    n += l;
		    buffer[n++] = (byte)'"';
		    buffer[n++] = (byte)' ';

		    // Sixth field, response status code.
		    status = resp.getStatus();
		    // The status is always written as three digits; for example, 404 gives '4', '0', '4'.
		    buffer[n++] = (byte)('0' + (status / 100));
		    j = status % 100;
		    buffer[n++] = (byte)('0' + (j / 10));
		    buffer[n++] = (byte)('0' + (j % 10));
		    buffer[n++] = (byte)' ';

		    // Seventh field, body byte count.
		    date = Integer.toString(resp.getEntityBytes());
		    l = date.length();
		    date.getBytes(0, l, buffer, n);
		    n += l;
		    buffer[n++] = (byte)'\n';

		    // Copy this record only if the buffer did not overflow.
		    synchronized(this) {
			this.out.write(buffer, 0, n);
		    }
		    // Only non-200 records are flushed at once; 200 records stay buffered.
		    if (status != 200) {
			flush();
		    }
		    return;
		} catch (IndexOutOfBoundsException oflow) {
		    // Doubles the length, for example 128 becomes 256.
		    buflen = buflen << 1;
		} catch (IOException ex) {
		    System.err.println("HttpLog.write() : " + ex);
		    return;
		}
	    }
	} // end fast logging

	// Slow logging:
	//
	if (this.level > 0) {
	    try {
		// First field, the remote host IP address or name.
		if (this.resolve == false) {
		    host = req.getRemoteAddr();
		} else {
		    host = req.getRemoteHost();
		}
		if (host == null) {
		    // Field not available
		    print("-");
		} else {
		    print(host);
		}
		print(" ");
		
		// Second field, normally not used.
		print("- ");
		
		// Third field, the remote user.
		user = req.getRemoteUser();
		if (user == null) {
		    // Field not available.
		    print("-");
		} else {
		    print(user);
		}
		print(" ");
		
		// Fourth field, the date in CLF format.
		if (this.useGMT) {
		    print(CommonLogFormatDate.currentGmtTime());
		} else {
		    print(CommonLogFormatDate.currentLocalTime());
		}
		print(" ");
		
		// Fifth field, the request string.
		print("\"");
		request = req.getRequestLine();
		request.write(this.out);
		print("\"");		
		print(" ");
		
		// Sixth field, response status code.
		status = resp.getStatus();
		print(status);
		print(" ");

		// Seventh field, body byte count.
		println(resp.getEntityBytes());

		// Only flush if the status code needs immediate attention.
		if (status != 200) {
		    flush();
		}
	    } catch (IOException ex) {
		System.err.println("HttpLog.write() : " + ex);
	    }
	} // end slow logger
    }
}
