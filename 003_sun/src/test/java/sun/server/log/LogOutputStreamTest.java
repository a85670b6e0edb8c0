/*
 * Checks that closing a LogOutputStream on a temporary file writes its buffered line to the file,
 * and that a later flush throws IOException.
 */
package sun.server.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;

public class LogOutputStreamTest {
    /** close writes what is still buffered and closes the file: nothing is written after it. */
    @Test
    public void closeWritesTheBufferAndClosesTheFile() throws Exception {
	File f = File.createTempFile("log", ".txt");
	try {
	    LogOutputStream s = new LogOutputStream(f, 0, 512, 30);
	    s.write("a line\n".getBytes());
	    s.close();
	    assertEquals("a line\n", new String(Files.readAllBytes(f.toPath())));
	    s.write("more\n".getBytes());
	    // The write after close is not expected to throw; only this flush must, and the empty
	    // catch accepts its IOException.
	    try {
		s.flush();
		fail("written after close");
	    } catch (IOException e) {
	    }
	} finally {
	    f.delete();
	}
    }
}
