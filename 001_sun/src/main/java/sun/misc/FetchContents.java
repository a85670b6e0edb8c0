/*
 * Fetches a URL's contents for the disk cache when an entry needs data.
 */
package sun.misc;

import java.io.IOException;
import java.net.URL;

public interface FetchContents {
  public URLContents fetch(URL location) throws IOException;
}
