package java.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 *
 * The <code>FormServlet</code> class extends <code>HttpServlet</code>
 * and provides a framework for handling HTTP requests
 * with form data.
 *
 * <p>The <code>FormServlet</code>
 * parses HTTP GET arguments and POST arguments,
 * as either a URL argument string (i.e., after the question mark,
 * separated by '&amp;',
 * <code>x-www-form-urlencoded</code>), or as a HTTP POST
 * binary argument block.  The <code>service</code> method calls
 * the method <code>sendResponse</code>, which generates a response
 * to the arguments which were passed to the servlet.
 *
 * <p>Subclasses may override <code>sendResponse</code> to produce
 * their own reply; the default one echoes every key and value.
 *
 * @see java.servlet.http.HttpServletRequest
 * @see java.servlet.http.HttpServletResponse
 *
 */

public class FormServlet extends HttpServlet {

    /** Attempts to return a response
     * based on the arguments which have been passed to the
     * servlet.  The arguments are passed as a
     * <code>Hashtable</code> of strings where the key is
     * the type which the argument represents, and the
     * value associated with the key is a string which represents
     * a comma-separated list of values, i.e.,
     * <table bgcolor="#ffffff">
     * <tr><td>ingredient1</td><td> => </td><td>mozzarella,anchovie</td></tr>
     * <tr><td>ingredient2</td><td> => </td><td>green pepper</td></tr>
     * <tr><td>...     </td><td> </td><td>...</td></tr>
     * </table>
     *
     * @param resp a servlet response
     * @param args a hashtable of strings representing the parameters
     */

    public void sendResponse(HttpServletResponse resp, 
		Hashtable args) throws IOException {


	// Very simple -- just echoes the parsed arguments
	ServletOutputStream out = resp.getOutputStream();
	resp.setContentType("text/html");
	out.println("<HTML>");
	out.println("<HEAD><TITLE>Form Reply</TITLE></HEAD>");
	out.println("<BODY>");
	out.println("<H1>Form Reply</H1>");
	out.println();
	// Repeated keys arrive joined by commas, so each comma-separated piece is shown as its own
	// entry; a single value that contains a comma shows as several.
	for(Enumeration e = args.keys(); e.hasMoreElements();) {
		// get key
		String key = (String) e.nextElement();
		// get value
		String value = (String) args.get(key);
		// hack to decode comma separated values
		// into separate arguments
		for(StringTokenizer st = new StringTokenizer(value,",");
				st.hasMoreTokens();) {
			out.println("<P>");
			// Key and value are escaped so request data is shown as text, not markup.
			out.println("key: "+escapeHtml(key)+" equals value: "+escapeHtml(st.nextToken()));
		}
	}
	out.println("</BODY>");
	out.println("</HTML>");
    }

    public String getServletInfo() {
	return "This servlet supports form input";
    }

    public void service(HttpServletRequest req, 
		 HttpServletResponse resp) throws ServletException, IOException {
	String queryString = null;
	String method = req.getMethod();
	// A GET without a query string gives null, which parseQueryString rejects with
	// IllegalArgumentException. Methods other than GET and POST are refused.
	if (method.equals("GET")) {
		queryString = req.getQueryString();
	} else if (method.equals("POST")) {
	 	queryString = getQueryString(req.getInputStream(), 
				req.getContentLength());
	} else throw new IOException("FormServlet.service: bad method");
	Hashtable hashtable = HttpUtils.parseQueryString(queryString);
	sendResponse(resp,hashtable);
    } 

    private String getQueryString(InputStream in, int length) 
		throws IOException {
    	// A negative length, as for an unknown content length, is refused. The buffer holds at
    	// most 4096 bytes; a zero length reads nothing and gives an empty string.
    	if (length < 0) throw new IOException();
    	ByteArrayOutputStream data = new ByteArrayOutputStream();
    	byte[] buffer = new byte[Math.min(length, 4096)];
    	int read = 0;
    	while (read < length) {
    		int count = in.read(buffer, 0,
    				Math.min(buffer.length, length - read));
    		// The body must supply exactly length bytes; an early end of stream throws instead of
    		// parsing a partial body.
    		if (count == -1) throw new IOException();
    		data.write(buffer, 0, count);
    		read += count;
    	}
    	// Each byte maps to the char of the same value, 0 to 255.
    	return new String(data.toByteArray(), 0);
    }

    // Escapes characters with a meaning in HTML so request data is shown as text.
    private static String escapeHtml(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
		char c = s.charAt(i);
		switch (c) {
		case '<': sb.append("&lt;"); break;
		case '>': sb.append("&gt;"); break;
		case '&': sb.append("&amp;"); break;
		case '"': sb.append("&quot;"); break;
		default: sb.append(c); break;
		}
	}
	return sb.toString();
    }
	
}
