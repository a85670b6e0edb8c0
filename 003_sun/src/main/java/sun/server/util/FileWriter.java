package sun.server.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * Writes the contents of a file on the URLContentsImpl object
 * to a disk file.
 * Also notifies when it is done
 */

public class FileWriter extends Thread {
    boolean success = true;
    URLContentsImpl ce;
    String file; 
    boolean done = false;
    InputStream is;

    FileWriter(URLContentsImpl ce, String file, InputStream is) {
	this.ce = ce;
	this.is = is;
	this.file = file;
    }
    
    // creates a writer that is already done
    FileWriter () {
	// waitForDone on this writer returns true at once.
	done = true;
    }

    public void run() {
	int c;

	try {
	    p("Checking directories for "+file);
	    File f = new File(file);
	    new File(f.getParent()).mkdirs(); // make file directory

	    p("opening file for output");
	    FileOutputStream fos = new FileOutputStream(f);

	    // Copies byte by byte; the input stream is not closed here.
	    try {
		while ((c = is.read()) != -1) {
		    fos.write(c);
		}
	    } finally {
		fos.close();
	    }

	    // done is set and notifyAll called under this monitor, so waitForDone cannot miss them.
	    // ready runs only after a complete write.
	    synchronized (this) {
		done = true;
		notifyAll();
		if (ce != null)
		    ce.ready(); // notify file has contents
	    }
	} catch (Exception ex) {
	    p("exception caught - while creating "+file);
	    ex.printStackTrace();
	    // A failed write deletes the partial file and leaves success false.
	    File f = new File(file);
	    f.delete();
	    synchronized (this) {
		done = true;
		success = false;
		p("notifying done");
		notifyAll();
	    }
	    if (ce != null)
		ce.dataWriteFailed(); // let others know that
	} 
    }

    synchronized boolean waitForDone() {
	try {
	    p("wait for done");
	    // An interrupt ends the wait early and returns the current success value.
	    while (!done)
		wait();
	} catch (Exception ex) { 
	    // don't really do anything here
	}
	return success;
    }

    private void p(String s) {
    }
}
