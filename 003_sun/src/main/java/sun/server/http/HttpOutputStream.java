/*
 * Exposes the raw underlying stream; close flushes buffered bytes first, then closes it.
 */
package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;

class HttpOutputStream extends sun.servlet.http.HttpOutputStream {

  OutputStream getRawOutputStream() {
	return out;
  }

  public void close() throws IOException {
	flush();
	out.close();
  }

};
