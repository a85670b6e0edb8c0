package sun.server.http;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import sun.server.SampleRoot;

/**
 * The file servlet of the HTTP service built from a copy of the sample root with its own
 * settings; each request goes over a real loopback connection to a handler from createHandler(),
 * as the service's accept loop hands it.
 */
public class FileServletTest {
    String serverRoot = System.getProperty("server.root");

    @After
    public void restoreServerRoot() {
	SampleRoot.restoreServerRoot(serverRoot);
    }

    @Test
    public void smallFileIsServedWithTheRamCacheOff() throws Exception {
	File root = SampleRoot.copy();
	// A maximum size of 0 turns the RAM cache off. It is written before init, which reads it.
	SampleRoot.serviceConfiguration(root).setGroupProperty("service", "ramcache.max.size", "0");
	// server.root is set before init, which reads it.
	System.setProperty("server.root", root.getPath());
	HttpService service = new HttpService();
	service.init(SampleRoot.serviceConfiguration(root));
	String r = HttpServiceHandlerTest.request(service, "GET /index.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n"));
	// The body must be the file's exact bytes, read as ISO-8859-1 like the answer.
	assertTrue(r, r.endsWith("\r\n\r\n"
	    + new String(Files.readAllBytes(new File(root, "public_html/index.html").toPath()), "ISO-8859-1")));
    }
}
