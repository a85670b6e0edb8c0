package sun.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;

/**
 * The console of a server started in another process: copies the
 * lines that process writes to its output and error streams to this
 * process's, each headed by the server's name, until it ends.
 */
class ServerConsole implements Runnable {
    private String name;
    private Process process;
    private InputStream in;
    private PrintStream out;

    ServerConsole(String name, Process process) {
	this(name, process, process.getInputStream(), System.out);
    }

    private ServerConsole(String name, Process process, InputStream in, PrintStream out) {
	this.name = name;
	this.process = process;
	this.in = in;
	this.out = out;
    }

    public void run() {
	// Only the output console starts the error console, and that one writes to System.err, so it
	// starts none.
	if (out == System.out)
	    new Thread(new ServerConsole(name, process, process.getErrorStream(), System.err)).start();

	DataInputStream lines = new DataInputStream(in);
	String line;
	try {
	    // Copying stops when the process closes the stream, and a read error ends it quietly.
	    while ((line = lines.readLine()) != null)
		out.println(name + ": " + line);
	} catch (IOException e) {
	}
    }
}
