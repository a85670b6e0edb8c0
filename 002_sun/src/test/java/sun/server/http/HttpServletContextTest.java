package sun.server.http;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The servlet context of the server built from the sample root, which runs with no ServletSecurity. */
public class HttpServletContextTest {

    @Test
    public void servletIsFoundByNameWithoutServletSecurity() throws Exception {
	HttpServletContext context = new HttpServletContext(SampleServer.server());
	assertTrue(context.getServlet("file") instanceof FileServlet);
	assertNull(context.getServlet("no-such-servlet"));
    }
}
