package sun.server.http;

import static org.junit.Assert.assertTrue;
import static sun.server.http.SampleServer.request;

import org.junit.Test;

public class ImagemapServletTest {

    static void redirects(String map, String to) throws Exception {
	String r = request("GET /imagemap/maps/" + map + " HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 302 ") && r.contains("\r\nLocation: http://localhost:8080" + to + "\r\n"));
    }

    @Test
    public void clickGoesToTheShapeItHitsOrTheDefault() throws Exception {
	redirects("shapes.map?10,0", "/maps/rect.html");
	redirects("shapes.map?52,57", "/maps/circle.html");
	redirects("shapes.map?110,5", "/maps/poly.html");
	redirects("shapes.map?50,61", "/index.html");
	redirects("points.map?70,30", "/maps/right.html");
	String r = request("GET /imagemap/maps/rect.map?11,5 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 204 "));
    }

    @Test
    public void withoutCoordinatesTheMapIsAMenu() throws Exception {
	String r = request("GET /imagemap/maps/shapes.map HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 ") && r.contains("<H1>Imagemap Menu</H1>\r\nShapes:"
	    + "<P><A HREF=\"http://localhost:8080/maps/rect.html\">Rectangle</A>\n"
	    + "<P><A HREF=\"http://localhost:8080/maps/circle.html\">(circle) http://localhost:8080/maps/circle.html</A>\n"));
	assertTrue(r, r.contains("<P><A HREF=\"http://localhost:8080/index.html\">(default) "));
    }

    @Test
    public void badCoordinatesOrMissingMapGiveAnErrorPage() throws Exception {
	String r = request("GET /imagemap/maps/shapes.map?1,2,3 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("Wrong number of arguments"));
	r = request("GET /imagemap/maps/none.map?1,2 HTTP/1.0\r\n\r\n");
	assertTrue(r, r.contains("Mapfile \"/maps/none.map\" not found"));
    }
}
