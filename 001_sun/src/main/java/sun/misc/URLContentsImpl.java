/*
 * Carries a fetched URL's stream, length, type, date, response status, message and headers as a
 * simple URLContents value, filled from a URLConnection, from explicit arguments or through
 * setters. Until set, status is 200 with message "OK", length is -1 and the contents count as
 * cacheable.
 */
package sun.misc;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

public class URLContentsImpl implements URLContents {
  URL url;
  InputStream is;
  /**
   * -1 stands for an unknown length, which the disk cache's applicationFetch, like 0, marks
   * uncacheable.
   */
  int len = -1;
  String type;
  long date ;
  String message = "OK";
  int  status = 200;
  boolean canCache = true;
  Hashtable headerTable;

  /**
   * getInputStream opens the connection and may throw IOException; headers are not copied, so
   * getHeaders returns null until setHeaders is called.
   */
  public URLContentsImpl(URLConnection urlc) throws IOException {
    this.url = urlc.getURL();
    this.is  = urlc.getInputStream();
    this.len = urlc.getContentLength();
    this.type = urlc.getContentType();
    this.date = urlc.getDate();
  }

  public URLContentsImpl(URL url, InputStream is, int len,
		     String type, long date) {
    this.url  = url;
    this.is   = is;
    this.len  = len;
    this.type = type;
    this.date = date;
  }

  /**
   * Leaves url, stream, type and headers null until the setters fill them.
   */
  public URLContentsImpl() {
  }

  public void setUrl(URL url) {
    this.url = url;
  }
  
  public void setInputStream(InputStream is) {
    this.is = is;
  }

  public void setLength(int len) {
    this.len = len;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setDate(long date) {
    this.date = date;
  }
  

  public URL getURL() {
    return url;
  }

  /**
   * Hands back the one stored stream on every call, so callers share its read position.
   */
  public InputStream getContents() throws IOException {
    return is;
  }

  public int getContentLength() {
    return len;
  }

  public String getContentType() {
    return type;
  }

  public long getLastModifiedDate() {
    return date;
  }

  public int getResponseCode() {
    return status;
  }

  public String getResponseMessage() {
    return message;
  }

  public void setResponseCode(int code) {
    status = code;
  }

  public void setResponseMessage(String message) {
    this.message = message;
  }

  public boolean cacheable() {
    return canCache;
  }
  
  public void setCacheable(boolean canCache) {
    this.canCache = canCache;
  }

  public void setHeaders(Hashtable headerTable) {
    this.headerTable = headerTable;
  }

  public Hashtable getHeaders() {
    return headerTable;
  }

  // contents that are not a cache entry are never hit and never stored
  public int numHits() {
    return 0;
  }

  public long lastAccessTime() {
    return 0;
  }

  public void cacheHit() {
  }

  public boolean available() {
    return false;
  }
}
