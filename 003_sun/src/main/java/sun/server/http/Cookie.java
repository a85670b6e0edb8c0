/*
 * Holds one cookie as an ordered array of name=value strings, plus an optional expiry, path,
 * domain and secure flag, and renders it in header form. write streams the text to a servlet
 * output stream. append builds the same text into a buffer and is shared by both toString forms.
 * getValues reads values back out of the array by name.
 */
package sun.server.http;

import java.io.IOException;
import java.servlet.ServletOutputStream;
import java.util.StringTokenizer;

import sun.server.util.ExDate;

public class Cookie
{
  /**
   * write and append always read props[0], so an empty array throws.
   */
  private String [] props;
  /**
   * Zero means no expires attribute is emitted.
   */
  private long expiry;
  private String path;
  private String domain;
  private boolean secure;

  public Cookie(String name, String value) {
    props = new String[1];
    props[0] = name + "=" + value;
  }

  public Cookie(String [] props) {
    this.props = props;
  }

  public Cookie(String [] props, long expiry, String path,
		String domain, boolean secure) {
    this.props = props;
    this.expiry = expiry;
    this.path = path;
    this.domain = domain;
    this.secure = secure;
  }

  /**
   * Semicolons and spaces each act as delimiters, so "a=1; b=2" gives the entries "a=1" and "b=2".
   * A value containing a space is split as well.
   */
  public Cookie(String str) {
    StringTokenizer st = new StringTokenizer(str, "; ");
    int n = st.countTokens();
    String [] cookies = new String[n];
    for (int i=0; i < n; i++)
      cookies[i] = st.nextToken();

    props = cookies;
  }

  /**
   * Returns the live array, so any change to it shows in later output.
   */
  public String [] getCookieNames() {
    return props;
  }

  public void setExpires(long expiry) {
    this.expiry = expiry;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public void setDomain(String domain) {
    this.domain = domain;
  }

  public void setSecure() {
    secure = true;
  }

  /**
   * Emits the same text as append, then ends the line.
   */
  public
  void write(ServletOutputStream out) throws IOException {
    out.print(props[0]);
    for (int i=1; i < props.length; i++)
      out.print("; "+props[i]);

    if (expiry != 0)
    {
      out.print("; expires=");
      out.print(new ExDate(expiry).toCookieString());
    }

    if (path != null)
    {
      out.print("; path=");
      out.print(path);
    }

    if (domain != null)
    {
      out.print("; domain=");
      out.print(domain);
    }

    if (secure) out.print("; secure");

    out.println();
  }

  public String toString() {
    return append(new StringBuffer(), this).toString();
  }

  // returns null if no values set
  public String getValues(String name) {
    StringTokenizer st;
    String s, key, value;
    StringBuffer rv;
    boolean first = true;

    rv = new StringBuffer();
    for (int i=0; i < props.length; i++)
    {
      // startsWith only pre-filters; the trimmed key must still equal name exactly, so a name of
      // "a" skips "ab=1".
      if (props[i].startsWith(name))
      {
	st = new StringTokenizer(props[i], "=");
	key = st.nextToken();
	// all after the first '=', which may hold more; none: empty
	value = (props[i].length() > key.length()) ? props[i].substring(key.length() + 1) : "";

	if (name.equals(key.trim()))
        {
	  // Matching values are joined with commas, so the entries "a=1" and "a=2" give "1,2".
	  if (!first)
	    rv.append(",");
	  first = false;
	  rv.append(value);
	}
      }
    }
    // An empty result returns null, so a lone match with an empty value also returns null.
    if (rv.length() > 0)
      return rv.toString();

    return null;
  }

  /**
   * Joins the rendered cookies with ", ". An empty array returns null rather than an empty string.
   */
  public static String toString(Cookie cookies[]) {
    int n = cookies.length;

    if (n == 0) 
      return null;

    StringBuffer buf = new StringBuffer();;
    append(buf, cookies[0]);
    for (int i=1; i<n; i++) {
      buf.append(", ");
      append(buf, cookies[i]);
    }
      
    return buf.toString();
  }

  /**
   * Reads the cookie's fields directly, which lets both toString forms share it.
   */
  protected static
  StringBuffer append(StringBuffer buf, Cookie cookie) {
    buf.append(cookie.props[0]);
    for (int i=1; i < cookie.props.length; i++)
      buf.append("; ").append(cookie.props[i]);

    if (cookie.expiry != 0)
      buf.append("; expires=").append(new ExDate(cookie.expiry).toCookieString());

    if (cookie.path != null)
      buf.append("; path=").append(cookie.path);

    if (cookie.domain != null)
      buf.append("; domain=").append(cookie.domain);

    if (cookie.secure) buf.append("; secure");
    
    return buf;
  }
}
