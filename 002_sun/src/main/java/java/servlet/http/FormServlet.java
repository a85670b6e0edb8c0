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
 * FormServlet -- HTTP servlet that demonstrates forms.
 *
 * This servlet does not do anything particularly useful; rather 
 * it merely serves to demonstrate how to use forms.
 */
public class FormServlet extends HttpServlet {

    /**
     * Handles both GET and POST. GET reads the URL query string and POST reads the request body.
     * Any other method fails with an IOException before any output is written.
     */
    public void service (HttpServletRequest request,
                  	 HttpServletResponse response)
	throws ServletException, IOException {

	String           queryString = null;
	Hashtable        table = null;
	String           method = request.getMethod();
	int              contentLength = 0;

	// Extract query string in a way that depends on the method
	if (method.equals("GET")) 
	    queryString = request.getQueryString();
	else if (method.equals("POST")) {
	    contentLength = request.getContentLength();
	    // The body is read as exactly contentLength bytes. A negative length makes getQueryString
	    // throw.
	    queryString = getQueryString(request.getInputStream(),contentLength);
	} else
	    throw new IOException("FormServlet.service: bad method");

	// Parse query string
	if (queryString == null)
	    table = new Hashtable();
	else {
	    // With no query string, the table stays empty and the reply shows only the heading.
	    table = HttpUtils.parseQueryString(queryString); 
	}

	// Form the response using the table
	sendResponse(response,table);

    }

    public void sendResponse(
	HttpServletResponse response, Hashtable table)
	throws java.io.IOException {
	ServletOutputStream out = response.getOutputStream();

	response.setContentType("text/html");

	out.println("<HTML>");
	out.println("<HEAD><TITLE>Form Reply</TITLE></HEAD>");
	out.println("<BODY>");
	out.println("<H1>Form Reply</H1>");
	out.println();

	// Show query values
	Enumeration enumer = table.keys();
	while (enumer.hasMoreElements()) { 
	    String keyName = (String) enumer.nextElement();
	    String values = (String) table.get(keyName);

	    // A value is treated as a comma-separated list, and each piece gets its own paragraph. A
	    // single value that contains a comma is also split.
	    StringTokenizer st = new StringTokenizer(values,",");
	    while (st.hasMoreTokens()) {
		out.println("<P>");
		out.println("key: " + escapeHtml(keyName)
		    + " equals value: " + escapeHtml(st.nextToken()));
	    }
	}

	out.println("</BODY>");
	out.println("</HTML>");
    }

    public String getServletInfo() {
	return "This servlet supports form input";
    }

    private String getQueryString(InputStream in, int length) 
   	throws IOException {

	if (length < 0)
	    throw new IOException();

	ByteArrayOutputStream buf = new ByteArrayOutputStream();
	// The buffer is at most 4096 bytes. With length 0 the array is empty, the loop never runs, and
	// an empty string is returned.
	byte[] chunk = new byte[Math.min(length, 4096)];
 	
	// read in query string from input stream
	int offset = 0;
	while (offset < length) {
	    // Never asks for more than the bytes still owed, so nothing past the body is consumed. A
	    // stream that ends early throws.
	    int cc = in.read(chunk,0,Math.min(chunk.length,length-offset));
	    if (cc == -1)
		throw new IOException();
	    else {
		buf.write(chunk,0,cc);
		offset += cc;
	    }

	}

	byte[] data = buf.toByteArray();
	// Each byte becomes one char whose high byte is 0.
	return (new String(data,0));
    }

    // escape markup characters so that form input is shown as plain text
    private static String escapeHtml(String s) {
	if (s == null)
	    return null;
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    // Each input character is looked at once, so an '&' produced by an earlier replacement is
	    // never escaped again.
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&#39;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

} // FormServlet
