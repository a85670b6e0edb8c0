package java.servlet.http;

import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * An HttpUtils provides utilities for Http Servlet usage.
 */


public class HttpUtils {

	/**
	 * Attempts to parse the query string for parameters and their values.
	 * According to the "common gateway interface" (CGI) specification
	 * parameters are encoded as follows:
	 * <br>
	 * <blockquote><code>
	 *	name1 = value1 &amp; name2 = value2 &amp; ...
	 * </code></blockquote><br>
	 * Returns multivalued parameters as comma separated lists.
	 *
	 * @param s the query string
	 */

	public static Hashtable parseQueryString(String s) {
		// Empty pieces between ampersands are skipped by StringTokenizer, so "a=1&&b=2" parses,
		// but a piece without '=' such as "a&b=1" throws.
		if (s == null) throw new IllegalArgumentException();
		Hashtable hashtable = new Hashtable();
		StringBuffer sb = new StringBuffer();
		for(StringTokenizer st = new StringTokenizer(s, "&");
				st.hasMoreTokens();) {
			String pair = st.nextToken();
			int pos = pair.indexOf('=');
			if (pos == -1) {
				throw new IllegalArgumentException();
			}
			String key = parseName(pair.substring(0, pos), sb);
			String val = parseName(pair.substring(pos+1, pair.length()), sb);
			// Repeated keys keep every value in order, joined by commas: "x=1&x=2" gives "1,2".
			if (!hashtable.containsKey(key)) {
				hashtable.put(key, val);
			} else {
				val = (String) hashtable.get(key) + "," + val;
				hashtable.put(key, val);
			}
		}
		return hashtable;
	}	



	private static String parseName(String s, StringBuffer sb) {	
		// The buffer is shared by key and value parsing, so it is cleared on each call.
		sb.setLength(0);
		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '+':
				// '+' stands for a space in form-encoded data
				sb.append(' ');
				break;
			case '%':
				try {
					// %XX takes the next two characters as hex: "%41" gives 'A'. Only
					// NumberFormatException becomes IllegalArgumentException.
					sb.append((char)Integer.parseInt(
					     s.substring(i+1, i+3), 16));
					i += 2;
				} catch (NumberFormatException e) {
					throw new IllegalArgumentException();
				}
				break;
			default:
				sb.append(c);
				break;
			}
		}
		return sb.toString();
	}


}
