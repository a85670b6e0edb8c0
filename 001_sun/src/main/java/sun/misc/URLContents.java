package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

/**
 * Contents of a URL together with the response data kept for it.
 */
public interface URLContents {
  public URL          getURL();
  public InputStream  getContents() throws IOException;
  // as dicovered by the application's handler in a ProtocolHandler
  public int          getContentLength();
  public String       getContentType();
  public long         getLastModifiedDate();

  // these are used by the system (and potential developers when they
  // are writing an entire protocol handler and the cache is built-in
  public void   setResponseCode(int code);
  public void   setResponseMessage(String msg);
  public int    getResponseCode();
  public String getResponseMessage();
  /**
   * When false, the cache returns the contents without storing them.
   */
  public boolean cacheable();
  
  public void setCacheable(boolean cachable);
  public void setHeaders(Hashtable table);
  public Hashtable getHeaders();
}
