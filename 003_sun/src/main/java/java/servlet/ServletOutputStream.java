package java.servlet;

import java.io.IOException;
import java.io.OutputStream;

/**
 * An output stream for writing a response's data, with print methods
 * for text.  Characters are written as single bytes.
 */
public abstract class ServletOutputStream extends OutputStream {

    protected ServletOutputStream() { }

    public void print(String s) throws IOException {
	int len = s.length();
	// Each char goes to write(int), which keeps only its low eight bits.
	for (int i = 0; i < len; i++)
	    write(s.charAt(i));
    }

    public void println() throws IOException {
	// Lines end in CR LF, as HTTP wants, on every platform.
	print("\r\n");
    }

    public void println(String s) throws IOException {
	print(s);
	println();
    }
}
