/*
 * Copies an input stream byte by byte into a file on its own thread, creating parent directories
 * first. On success it marks itself done and calls the entry's ready method. On any exception it
 * deletes the partial file, records failure and calls dataWriteFailed. waitForDone blocks until
 * run finishes and returns the result. The no-argument constructor makes a writer that is already
 * done, so waitForDone returns true at once.
 */
package sun.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class FileWriter extends Thread {
	boolean success = true;
	boolean done = false;
	InputStream is;
	CacheEntryImpl ce;
	String file;


	FileWriter(CacheEntryImpl ce,String file,InputStream is) {
		this.ce = ce;
		this.is = is;
		this.file = file;
	}

	FileWriter() { done = true; }

	public void run() {

		try {
			File f;

			debug("Checking directories for " + file);
			f = new File(file);		
			String parent = f.getParent();
			File par = new File(parent);
			par.mkdirs();
			
			FileOutputStream fo ;
   		        int b;
			debug("opening file for output");
			fo = new FileOutputStream(f);
			while ((b=is.read())!=-1) {
				fo.write(b);
			}
			fo.close();
			// Done is set under this object's monitor, the same one waitForDone waits on, so a
			// waiter cannot miss the notify.
			synchronized(this) {
				done = true;
				this.notifyAll();
				if(ce != null) 
					ce.ready();
			}
		} catch (Exception e) {
			debug("exception caught - while creating " + file);
			e.printStackTrace();
			File f = new File(file); f.delete();
			synchronized(this) {
				done = true;
				success = false;
				debug("notifying done");
				this.notifyAll();
			}
			if(ce != null) ce.dataWriteFailed();
		}
	}

	synchronized boolean waitForDone() { 
		try {
			debug("wait for done");
			while(!done) this.wait();
		} catch(Exception e) {}
		return success;
	}

	private void debug(String x) {
	}
}
