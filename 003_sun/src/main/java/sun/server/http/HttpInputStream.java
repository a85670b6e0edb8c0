/*
 * Gives package code the raw stream under a servlet HttpInputStream.
 */
package sun.server.http;

import java.io.InputStream;

class HttpInputStream extends sun.servlet.http.HttpInputStream {

  InputStream getRawInputStream() {
	return in;
  }

};
