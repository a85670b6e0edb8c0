/*
 * Holds a fixed-length copy of a stream in memory, so the same bytes can be read again through new
 * streams.
 */
package sun.misc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

class CachedBytes 
{
  private byte buf[];
  private int len;


  CachedBytes(InputStream is, int ln) throws IOException {
    int total = 0; 
    int sz;
    len = ln;
    buf = new byte[len];
    while (total < len) {
      sz = is.read(buf, total, len - total);
      if (sz < 0) 
        break;
      total += sz;
    }
    // A stream that ends early leaves total short of len, so the constructor fails.
    if (total != len) {
      throw new IOException("File size changed");
    }
  }

  InputStream getInputStream() {
    return new ByteArrayInputStream(buf);
  }	
}
