package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;

import org.junit.Test;

import sun.server.SampleRoot;
import sun.server.ServiceConfiguration;
import sun.server.security.ServletSecurity;

/**
 * The servlets of the HTTP service built from a changed copy of the sample root (server_root):
 * their properties as the service reads and saves them, and their loading from R/servlets.
 */
public class HttpServletInfoTest {

    static File servletsProperties(File root) {
	return new File(SampleRoot.serviceDir(root), "servlets.properties");
    }

    @Test
    public void serviceWithoutAStartupListServesRequests() throws Exception {
	File root = SampleRoot.copy();
	// ISO-8859-1 maps each byte to one char, so the text keeps every byte.
	String props = new String(Files.readAllBytes(servletsProperties(root).toPath()), "ISO-8859-1");
	// Only an empty startup entry that ends in a bare newline is removed, so the group then has no
	// servlets.startup key at all and a request must still get 200.
	HttpServiceHandlerTest.write(servletsProperties(root), props.replace("servlets.startup=\n", ""));
	String r = HttpServiceHandlerTest.request(HttpServiceHandlerTest.build(root), "GET /index.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
    }

    /**
     * The servlets' properties saved without a servlet's code: the configuration has no such key
     * any more, or the system default of it.
     */
    @Test
    public void savedServletPropertiesReplaceTheGroup() throws Exception {
	File root = SampleRoot.copy();
	// Gives servlet.imagemap.code a system default; after the save, getProperty falls back to it,
	// while ftpproxy has no default and get returns null.
	HttpServiceHandlerTest.write(new File(SampleRoot.serviceDir(root), ServiceConfiguration.DEFAULT_PROPS),
	    "servlet.imagemap.code=sun.server.http.ImagemapServlet\n");
	HttpService service = HttpServiceHandlerTest.build(root);
	HttpServletInfo info = service.getServletInfo();
	info.getServletProperties().remove("servlet.ftpproxy.code");
	info.getServletProperties().remove("servlet.imagemap.code");
	info.save();
	ServiceConfiguration conf = service.getConfiguration();
	assertEquals(null, conf.getProperties().get("servlet.ftpproxy.code"));
	assertEquals("sun.server.http.ImagemapServlet", conf.getProperty("servlet.imagemap.code"));
	assertEquals("sun.server.http.FileServlet", conf.getProperty("servlet.file.code"));
    }

    /** A servlet of R/servlets takes the init arguments of its .initArgs file there. */
    @Test
    public void localServletReadsItsInitArgsFile() throws Exception {
	File root = SampleRoot.copy();
	HttpServiceServletsTest.write(new File(root, "servlets/Args.class"), HttpServiceServletsTest.helloNamed("Args"));
	HttpServiceHandlerTest.write(new File(root, "servlets/Args.initArgs"), "greeting=hello\n");
	HttpService service = HttpServiceHandlerTest.build(root);
	// The servlet is loaded under a security manager, but one that allows every permission, so
	// only the loading path and its init arguments are under test.
	System.setSecurityManager(new ServletSecurity() {
	    public void checkPermission(Permission p) {}
	});
	try {
	    assertEquals("hello", service.getServletInfo().getAndLoadServlet("Args").getServletConfig().getInitParameter("greeting"));
	} finally {
	    System.setSecurityManager(null);
	}
    }
}
