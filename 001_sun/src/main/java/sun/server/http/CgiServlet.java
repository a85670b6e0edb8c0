package sun.server.http;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.servlet.ServletException;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.StringTokenizer;

/**
 * CGI Servlet.
 */
public class CgiServlet extends HttpServlet
{
    /**
     * The directory containing the CGI scripts.
     */
    private String bindir;


    public CgiServlet() {
    }
    
    public void init(ServletStub stub) throws ServletException {
	super.init(stub);

	HttpServletContext context = 
	    (HttpServletContext)getServletContext();

	bindir = getInitParameter("bindir");
	// When no init parameter is given, scripts live in /cgi-bin under the document tree.
	bindir = context.getRealPath(bindir != null ? bindir : "/cgi-bin");

	// A trailing separator lets script names be appended directly, as in bindir + script.
	if (!bindir.endsWith(File.separator))
	    bindir = bindir + File.separator;
    }

    public void service(HttpServletRequest req, 
		        HttpServletResponse res) 
	throws ServletException, IOException 
    {
	String script = null;	// Name of script
	String pathInfo = null;	// Path info after script
	String transPath = null;// Translated path info
	String scriptPath = null; // Full path of script

	HttpServletContext context = 
	    (HttpServletContext)getServletContext();

	// Validate request path

	// Get path info
	String path = req.getPathInfo();

	// Validate path and set components
	if (path == null || path.equals("") || path.equals("/")) {
	    // An empty path, or one that is only "/", names no script, so the request is refused.
	    res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}

	// Remove slash (if present)
	if (path.charAt(0) == '/')
	    path = path.substring(1);

	// Find slash at end of script name (if present)
	int ind = path.indexOf('/');

	// If there is no slash at the end of the script, then there is no
	// pathInfo
	if (ind == -1) {
	    // Example: "/test.cgi" gives script "test.cgi" and no path info.
	    script = path;
	    pathInfo = null;
	} else {
	    // Example: "/test.cgi/a/b" gives script "test.cgi" and path info "/a/b". The path info
	    // keeps its leading slash.
	    script = path.substring(0, ind);
	    pathInfo = path.substring(ind);

	    // Set the translated path component
	    transPath = context.getRealPath(pathInfo);
	}

	// Script name must name an entry directly inside bindir
	if (script.equals(".") || script.equals("..") ||
	    script.indexOf('\\') != -1 ||
	    script.indexOf(File.separatorChar) != -1) {
	    // These checks keep the script inside bindir: "..", "." and any separator are refused
	    // before the name is joined to bindir.
	    res.sendError(HttpServletResponse.SC_FORBIDDEN);
	    return;
	}

	// Translate script name
	scriptPath = bindir + script.replace('/', File.separatorChar);

	// Make sure script exists
	if (!new File(scriptPath).exists()) {
	    res.sendError(HttpServletResponse.SC_NOT_FOUND);
	    return;
	}

	// Create command array

	// Get query string
	String queryString = req.getQueryString();

	String cmdarray[];

	// If the query string exists and does not contain an '=',
	// then it is to be used for command line arguments.  For this,
	// a command array is created of the form [script, arg1, arg2,...].
	// Otherwise, the command array consists only of [script].

	if (queryString != null && queryString.indexOf('=') == -1) {
	    // Example: "?x+y" gives [scriptPath, "x", "y"]. A query containing '=' is form data and is
	    // passed only through QUERY_STRING.
	    int k = 0;
	    StringTokenizer qTokens = new StringTokenizer(queryString, "+");
	    cmdarray = new String[qTokens.countTokens() + 1];
	    cmdarray[k++] = scriptPath;
	    while (qTokens.hasMoreTokens()) {
		cmdarray[k++] = qTokens.nextToken();
	    }	
	} else {
	    cmdarray = new String[1];
	    cmdarray[0] = scriptPath;
	}

	// Create environment variable array

	// Find out how many headers there are 
	int header = 0;
	// Headers are counted first so that envArray can hold every header plus the extra variables
	// below. At most 16 extras are added, so the 20 spare slots are enough.
	while (req.getHeaderName(header) != null) {
	    header++;
	}

	// Create string array to hold headers (includes headers plus extra
	// environment variables) 
	String envArray[] = new String[header + 20];

	// Buffer to hold environment variables
	StringBuffer envBuf = new StringBuffer();

	// Copy headers into envArray
	for (header = 0;; header++) {
	    String name = req.getHeaderName(header);
	    if (name == null) {
		break;
	    }
	    // Example: "Content-Type" becomes HTTP_CONTENT_TYPE.
	    name = "HTTP_" + name.toUpperCase().replace('-', '_');
	    envArray[header] = putenv(envBuf, name, req.getHeader(header));
	}

	// Put other environment variables in the array
	envArray[header++] = 
	    putenv(envBuf, "SERVER_SOFTWARE", getServletContext().getServerInfo());
	envArray[header++] = putenv(envBuf, "SERVER_NAME", req.getServerName());
	envArray[header++] = putenv(envBuf, "GATEWAY_INTERFACE", "CGI/1.1"); 
	envArray[header++] = putenv(envBuf, "SERVER_PROTOCOL", req.getProtocol());
	envArray[header++] = putenv(envBuf, "SERVER_PORT", req.getServerPort());
	envArray[header++] = putenv(envBuf, "REQUEST_METHOD", req.getMethod());
	envArray[header++] = putenv(envBuf, "SCRIPT_NAME",
	    ((HttpRequest)req).getServletPath() + "/" + script);

	// Set PATH_INFO and PATH_TRANSLATED only if there is a pathInfo
	if (pathInfo != null) {
	    envArray[header++] = putenv(envBuf, "PATH_INFO", pathInfo);
	}
	if (transPath != null) {
	    envArray[header++] = putenv(envBuf, "PATH_TRANSLATED", transPath);
	}

	envArray[header++] = putenv(envBuf, "QUERY_STRING", req.getQueryString());
	envArray[header++] = putenv(envBuf, "REMOTE_HOST", req.getRemoteHost());
	envArray[header++] = putenv(envBuf, "REMOTE_ADDR", req.getRemoteAddr());

	// Only set AUTH and REMOTE_USER if they are not null
	String authType = req.getAuthType();
	if (authType != null) {
	    envArray[header++] = putenv(envBuf, "AUTH_TYPE", req.getAuthType());
	}

	String remoteUser = req.getRemoteUser();
	if (remoteUser != null) {
	    envArray[header++] = putenv(envBuf, "REMOTE_USER", req.getRemoteUser());
	}

	// Only set content type if it is not null
	String conType = req.getContentType();
	if (conType != null) {
	    envArray[header++] = putenv(envBuf, "CONTENT_TYPE", req.getContentType());
	}

	// Only set content length if it is specified
	int conLength = req.getContentLength();
	if (conLength != -1) {
	    envArray[header++] = putenv(envBuf, "CONTENT_LENGTH", req.getContentLength());
	}

	// Runtime.exec takes no empty entries: pass only those filled in
	String env[] = new String[header];
	System.arraycopy(envArray, 0, env, 0, header);
	sendResponse(cmdarray, env, req, res);
    }


    /**
     * Set a requested header into the form of a put()
     */
    private String putenv(StringBuffer stringBuf, String name, String value) {

	// One buffer is reused for every entry. The strings returned earlier are immutable, so
	// clearing the buffer does not change them.
	stringBuf.setLength(0);
	stringBuf.append(name).append('=');

	if (value != null)
	    stringBuf.append(value);

	return stringBuf.toString();
    }

    /**
     * Set a requested header into the form of a put()
     */
    private String putenv(StringBuffer stringBuf, String name, int value)
    {
	// A value of -1 becomes an empty value, for example "SERVER_PORT=".
	return putenv(stringBuf, name, value == -1 ? "" : String.valueOf(value));
    }


    /**
     * Send response from CGI script to client.
     */
    public void sendResponse(String cmdarray[], String envArray[],
			     HttpServletRequest req, HttpServletResponse resp)
	throws IOException 
    {
	int c;		    
	boolean havePrintedHeader = false;

	// Get input and output streams
	InputStream	requestInput = req.getInputStream();
	OutputStream	responseOutput = resp.getOutputStream();

	// Create a new process with the given command array and environment
	Process process = Runtime.getRuntime().exec(cmdarray, envArray);

	// Process's output stream gives input to the server
	DataInputStream cgiInput = 
	    new DataInputStream(process.getInputStream());
	// Process's input stream is given by the server 
	PrintStream cgiOutput = 
	    new PrintStream(process.getOutputStream());
	try {
	    // Copy input from client to CGI script if post or put
	    if (req.getMethod().equalsIgnoreCase("POST") ||
		req.getMethod().equalsIgnoreCase("PUT"))
	    {
		// Copies at most Content-Length bytes and stops early if the client stream ends. A length
		// of -1 copies nothing.
		int contentLength = req.getContentLength();
		while (contentLength-- > 0) {
		    if ((c = requestInput.read()) < 0) {
			break;
		    }
		    cgiOutput.write(c);
		}
	    }
	    // the script's input ends here, for GET too
	    cgiOutput.close();

	    String line;
	    for (boolean firstHeader = true;;) {
		// readLine drops the line ending, so the blank line that ends the headers arrives as "".
		// End of stream also ends the headers.
		line = cgiInput.readLine();
		if (line == null ||
		    line.equals("\n") ||
		    line.equals("\r") ||
		    line.equals("\r\n") ||
		    line.equals(""))
		    break;

		int ind = line.indexOf(':');

		// A line without a colon is read as a status line only when it is the first line, for
		// example "HTTP/1.0 200 OK".
		if (ind == -1) {
		    // Translate status-line (NPH scripts only)
		    if (firstHeader) {
			StringTokenizer st = 
			    new StringTokenizer (line, " ");
			
			try {
			    switch (st.countTokens()) {
			      // Three tokens means a one-word reason. A reason of several words gives more
			      // tokens and the line is ignored.
			      case 3:
				st.nextToken(); // skip HTTP/1.0
				// status code with reason
				resp.setStatus(
				    Integer.parseInt(st.nextToken()),
				    st.nextToken());
				break;
			      case 2:
				st.nextToken(); // skip HTTP/1.0
				// status code without reason
				resp.setStatus(
				    Integer.parseInt(st.nextToken()));
				break;
			      default:
				// invalid status-line
				break;
			    }
			} catch (NumberFormatException e) {
			    // invalid status-line
			}
		    }
		} else if (line.toLowerCase().startsWith("content-type")) {
		    resp.setContentType(line.substring(ind + 1).trim());
		} else if (line.toLowerCase().startsWith("location")) {
		    String value = line.substring(ind + 1).trim();
		    // A Location header always turns into a 302 response, whatever status was set before
		    // it.
		    resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY,
				    "Temporarily Moved");
		    resp.setHeader("Location", value);
		} else if (line.toLowerCase().startsWith("status")) {
		    StringTokenizer st = 
		        new StringTokenizer (line.substring(ind + 1).trim(), 
			    " ");

		    try {
			switch (st.countTokens()) {
			  // Example: "Status: 404 Missing" sets 404 with reason "Missing". A reason of several
			  // words is ignored, the same as above.
			  case 2:
			    // status code with reason
			    resp.setStatus(Integer.parseInt(st.nextToken()), 
				st.nextToken());
			    break;
			  case 1:
			    // status code without reason
			    resp.setStatus(
				Integer.parseInt(st.nextToken()));
			    break;
			  default:
			 	// invalid status line
			    break;
			}
		    } catch (NumberFormatException e) {
			// invalid status-line
		    }
		} else {
		    // Every other header is passed through as given, with its value trimmed.
		    resp.setHeader(line.substring(0, ind), 
			line.substring(ind + 1).trim());
		}
		firstHeader = false;
	    }

	    // The body may be written from here on, so a later I/O error no longer sends a 500.
	    havePrintedHeader = true;

	    // Copy output from CGI script to client
	    while ((c = cgiInput.read()) >= 0) {
		responseOutput.write(c);
	    }
	    responseOutput.close();
	} catch (IOException e) {
	    if (!havePrintedHeader) {
		resp.sendError(500);
	    }
	} finally {
	    cgiOutput.close();
	    cgiInput.close();
	    // The process is destroyed whether or not it has exited, once its output has been copied
	    // or an error has occurred.
	    process.destroy();
	}
    }

    public String getServletInfo() {
	return "This Servlet is responsible for executing cgi scripts.";
    }
}
