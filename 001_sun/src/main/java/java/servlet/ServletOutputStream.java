package java.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The stream a servlet writes response data to, with print methods that
 * write each char as one byte and end lines with CR LF.
 */
public abstract class ServletOutputStream extends OutputStream {

    /**
     * write(int) keeps only the low 8 bits, so each char above 255 loses its high byte.
     */
    public void print(String s) throws IOException {
	int len = s.length();
	for (int i = 0; i < len; i++) {
	    write(s.charAt(i));
	}
    }

    public void println(String s) throws IOException {
	print(s);
	println();
    }

    public void println(int i) throws IOException {
	print(String.valueOf(i));
	println();
    }

    public void println(long l) throws IOException {
	print(String.valueOf(l));
	println();
    }

    public void println() throws IOException {
	print("\r\n");
    }
}
