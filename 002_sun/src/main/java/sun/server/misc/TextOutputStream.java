package sun.server.misc;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 *
 * This class is similar to DataOutputStream, but optimized for
 * writing text.
**/

public class TextOutputStream extends FilterOutputStream {
	
	/**
	 * Bytes held until a flush; only the first count entries are valid.
	 */
	protected byte buf[];

	protected int count;
	
	/**
	 * Falls back to a single newline when the property is unset.
	 */
	protected static final String lineSeparator =
		System.getProperty("line.separator", "\n");

	/**
	* Create an output stream to write to the specifeid stream.
	**/
	public TextOutputStream(OutputStream out, int bsize) {
		super(out);
		buf = new byte[bsize];
	}
	
	/**
	* Create an output stream to write to the specifeid stream.
	**/
	public TextOutputStream(OutputStream out) {
		this(out, 512);
	}
	
	/**
	* Write the specified byte into this stream.
	**/
	public void write(int b) throws IOException {
	
		// Flushes only when full, so the buffer always has room for one byte afterward.
		if (count == buf.length) {
			flush();
		}
		buf[count++] = (byte) b;
	}

	/**
	* Writes len bytes from the specified array starting at the specified 
	* offset to this stream.
	**/
	public void write(byte b[], int off, int len) throws IOException {
	
		// A block that fits is copied; a larger one flushes what is held and goes straight to the
		// stream, which keeps the byte order.
		if (len <= buf.length - count) {
			System.arraycopy(b, off, buf, count, len);
			count += len;
		} else {
			flush();
			out.write(b, off, len);
		}
	}

	/**
	* Prints the specified item.
	**/
	public void print(String str) throws IOException {
		int strLen = str.length();
		int strCount = 0;
		while (strLen > 0) {
			if (count == buf.length) {
				flush();
			}
			// Copies as much of the string as fits, then loops to flush and continue; an empty
			// string writes nothing.
			int tmpLen = buf.length - count;
			if (tmpLen > strLen) {
				tmpLen = strLen;
			}
			// This getBytes form keeps only the low eight bits of each char, so characters above
			// 255 lose their high byte.
			str.getBytes(strCount, strCount + tmpLen, buf, count);
			count += tmpLen;
			strCount += tmpLen;
			strLen -= tmpLen;
		}
	}	 

	/**
	* Prints the specified item.
	**/
	public void print(int i) throws IOException {
		print(String.valueOf(i));
	}	 
	
	/**
	* Prints the specified item.
	**/
	public void print(long i) throws IOException {
		print(String.valueOf(i));
	}	 
    
	/**
	* Prints the specified item.
	**/
	public void println(String str) throws IOException {
		print(str);
		println();
	}	 
	
	/**
	* Prints the specified item.
	**/
	public void println(int i) throws IOException {
		print(i);
		println();
	}	 
	
	/**
	* Prints the specified item.
	**/
	public void println(long i) throws IOException {
		print(i);
		println();
	}	 
	
	/**
	* Prints the specified item.
	**/
	public void println()  throws IOException {
		print(lineSeparator);
	}	 
	
	/**
	* Flush the output stream.
	**/
	public void flush() throws IOException {
		// Every flush also flushes the wrapped stream, not only this buffer.
		out.write(buf, 0, count);
		out.flush();
		count = 0;
	}

	
	/**
	* Test routine.
	*/
	public static void main(String[] args) throws Exception {
		TextOutputStream out = new TextOutputStream(System.out);
		for (int i = 0; i < 1024; i++) {
			StringBuffer sb = new StringBuffer();
			for (int j = 0; j < i; j++) {
				sb.append((char) ('0' + (j % 10)));
			}
			out.println(sb.toString());
		}
		out.flush();
	}

}
