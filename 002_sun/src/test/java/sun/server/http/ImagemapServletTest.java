package sun.server.http;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sun.server.http.SampleServer.request;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;

public class ImagemapServletTest {

    /**
     * Fails unless the answer is a 302 whose Location is the given path made absolute on
     * localhost:8080.
     */
    static void redirects(String map, String to) throws Exception {
	String r = request("GET /imagemap/maps/" + map + " HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 ") && r.contains("\r\nLocation: http://localhost:8080" + to + "\r\n"));
    }

    @Test
    public void clickGoesToTheShapeItHitsOrTheDefault() throws Exception {
	redirects("shapes.map?10,0", "/maps/rect.html");
	redirects("shapes.map?52,57", "/maps/circle.html");
	redirects("shapes.map?110,5", "/maps/poly.html");
	// This point lies in no shape, so the map's default URL is used.
	redirects("shapes.map?50,61", "/index.html");
	redirects("points.map?70,30", "/maps/right.html");
	String r = request("GET /imagemap/maps/rect.map?11,5 HTTP/1.0\r\n\r\n");
	// rect.map at 11,5 answers 204 with no redirect at all.
	assertTrue(r, r.startsWith("HTTP/1.0 204 "));
    }

    @Test
    public void withoutCoordinatesTheMapIsAMenu() throws Exception {
	String r = request("GET /imagemap/maps/shapes.map HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("<H1>Imagemap Menu</H1>\r\nShapes:"
	    + "<P><A HREF=\"http://localhost:8080/maps/rect.html\">Rectangle</A>\n"
	    + "<P><A HREF=\"http://localhost:8080/maps/circle.html\">(circle) http://localhost:8080/maps/circle.html</A>\n"));
	// The default entry is labelled (default) in the menu.
	assertTrue(r, r.contains("<P><A HREF=\"http://localhost:8080/index.html\">(default) "));
    }

    /** Whether this JVM holds a file descriptor open on the named map file. */
    static boolean mapOpen(String map) throws IOException {
	// Lists this process's open descriptors through Linux's /proc/self/fd, each a link to what it
	// has open; the cast turns the stream's iterator method into an Iterable for the loop.
	for (Path fd : (Iterable<Path>) Files.list(Paths.get("/proc/self/fd"))::iterator)
	    try {
		if (Files.readSymbolicLink(fd).toString().endsWith("/maps/" + map))
		    return true;
	    } catch (IOException e) {
	    }
	return false;
    }

    @Test
    public void theMapFileIsClosedAfterAClickOrAMenu() throws Exception {
	// The click path and the menu path both open the map, so both run before the check.
	redirects("rect.map?5,5", "/index.html");
	request("GET /imagemap/maps/rect.map HTTP/1.0\r\n\r\n");
	assertFalse(mapOpen("rect.map"));
    }

    @Test
    public void aMenuBasedOnTheRefererShowsItsLinksAsText() throws Exception {
	Path map = Paths.get("server_root/public_html/maps/referer.map");
	// base referer resolves links against the Referer header; the file is written into the sample
	// root and deleted in finally.
	Files.write(map, "base referer\nrect answers.html 0,0 10,10\n".getBytes());
	try {
	    String r = request("GET /imagemap/maps/referer.map HTTP/1.0\r\nReferer: http://www.example/Q&A/index.html\r\n\r\n");
	    // The link resolves against the referer's directory, and & is escaped as &amp; in both the
	    // HREF and the text.
	    assertTrue(r, r.contains("<P><A HREF=\"http://www.example/Q&amp;A/answers.html\">(rect) http://www.example/Q&amp;A/answers.html</A>"));
	} finally {
	    Files.delete(map);
	}
    }

    @Test
    public void badCoordinatesOrMissingMapGiveAnErrorPage() throws Exception {
	String r = request("GET /imagemap/maps/shapes.map?1,2,3 HTTP/1.0\r\n\r\n");
	// Three numbers instead of an x,y pair.
	assertTrue(r, r.contains("Wrong number of arguments"));
	r = request("GET /imagemap/maps/none.map?1,2 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("Mapfile \"/maps/none.map\" not found"));
    }
}
