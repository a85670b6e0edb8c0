/*
 * Captures the self-test's stdout to check that every line arrives whole, in order and with the
 * right length.
 */
package sun.server.misc;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class TextOutputStreamTest {

	@Test
	public void selfTestWritesEveryLineWhole() throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			TextOutputStream.main(new String[0]);
		} finally {
			System.setOut(old);
		}
		// The limit -1 keeps the empty piece after the last separator, so 1024 lines give 1025
		// pieces.
		String[] lines = buf.toString().split(System.getProperty("line.separator"), -1);
		assertEquals(1025, lines.length);
		for (int i = 0; i < 1024; i++) {
			assertEquals(i, lines[i].length());
		}
		assertEquals("0123456789012", lines[13]);
	}
}
