package sun.security.ssl;

import java.io.IOException;

class AppOutputStream extends SSLOutputStream {
    private SSLSocket	socket;

    AppOutputStream(SSLSocket s)
    {
	super(new OutputRecord(Record.ct_application_data));
	socket = s;
    }


    public void write(byte b[], int off, int len) throws IOException {
	/*
	 * Data is copied into the output record, which is sent
	 * each time it has been filled.
	 */

	synchronized(socket) {
	    // Because this is a do-while, even a zero-length write sends the current record once.
	    do {
		int	howmuch = Math.min(len, r.available());

		if (howmuch > 0) {
		    r.write(b, off, howmuch);
		    len -= howmuch;
		    off += howmuch;
		}
		// The record is sent on every pass, even when nothing was added to it.
		socket.write(r);
	    } while (len > 0);
	}
    }

    public void flush() throws IOException {
	synchronized(socket) {
	    /*
	     * Flush just causes current output record to be sent,
	     * even if it is empty.
	     */
	    socket.write(r);
	}
    }
}
