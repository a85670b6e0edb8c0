package sun.server.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

/**
 * Handles error pages.
 *
 */
public class ErrorServlet extends HttpServlet
{
    /** 
     * Directory where customized error files are
     * stored.
     */
    private File errdir;

    /**
     * Customized error directory.
     */
    private String errorDirectory;

    public void init(ServletStub ss) throws ServletException {

	super.init(ss);

	errorDirectory = getInitParameter("error.directory");
	HttpServletContext context =
	    (HttpServletContext)ss.getServletContext();

	if (errorDirectory == null)
	    errorDirectory = new String("errors" + File.separatorChar);

	// Resolve the directory to a real system path.
	errorDirectory = context.getRealPath(errorDirectory);

	// Check if directory exists, log error otherwise.
	errdir = new File(errorDirectory);
	if (!errdir.isDirectory())
	    log("Customizable Error directory " +
		errorDirectory + " does not exist");
    }

    public void service(HttpServletRequest req, 
			HttpServletResponse res) 
    	throws IOException 
    {
	// Get the status (error) code for this error
	int code = ((HttpResponse)res).getStatusCode();

	// Check for existence of a customized error page
	File checkFile = new File(errorDirectory + code + ".html");
	if (checkFile.exists()) {
	    // We have a customized error page, send it!
	    res.setContentType("text/html");
	    res.setDateHeader("Date", System.currentTimeMillis());
	    ServletOutputStream sos = res.getOutputStream();
	    FileInputStream cis;
	    try {
		cis = new FileInputStream(checkFile);
	    } catch (IOException e) {
		res.sendError(code, null);
		return;
	    }

	    try {
		copy(cis, sos);
	    } finally {
		cis.close();
	    }
	} else
	    // Send the original error
	    res.sendError(code, null);
    }

    public String getServletInfo() {
	return "This Servlet provides support for customized error handling.";
    }

    // Copy data from an InputStream to an OutputStream
    private void copy(InputStream is, OutputStream os) throws IOException {
	int buflen = 512;
	byte buf[] = new byte[buflen];
	int nread;
	while ((nread = is.read(buf, 0, buf.length)) != -1)
	    os.write(buf, 0, nread);
    }
}
