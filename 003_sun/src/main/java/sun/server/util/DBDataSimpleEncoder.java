package sun.server.util;

import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Writes each item as one line of text.
 */
public class DBDataSimpleEncoder implements DBDataEncoder {
    private PrintStream out;

    public DBDataSimpleEncoder(OutputStream out) {
	// An item that holds line breaks spans several lines.
	this.out = new PrintStream(out);
    }

    public void write(String item) {
	out.println(item);
	// Flushed after each item so the line reaches the stream at once.
	out.flush();
    }
}
