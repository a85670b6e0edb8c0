/*
 * Resolves a click on a server-side imagemap to a URL. service takes the mapfile path from the
 * translated request path and the click point from an "x,y" query. parseMapFile then reads the
 * mapfile line by line, dispatching on the leading word: rect, circle, poly, point, default, base,
 * text, or a # comment. A point of (0,0), including a missing query, is a menu request: each
 * region adds an HTML anchor and the finished page is sent. Otherwise the first rect, circle or
 * poly that contains the point is redirected to; failing that, the nearest point directive wins,
 * then the default URL, then a 204. Relative URLs resolve against a base built from the request,
 * which base lines can replace partway through the file, so line order matters.
 */
package sun.server.http;

import java.awt.Point;
import java.awt.Polygon;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StreamTokenizer;
import java.net.MalformedURLException;
import java.net.URL;
import java.servlet.ServletException;
import java.servlet.ServletOutputStream;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This servlet handles server-side imagemaps.
 *
*/
public class ImagemapServlet extends HttpServlet {

    /**
     * Responds to an imagemap request.
     */
    public void service(HttpServletRequest req, HttpServletResponse resp)
	throws ServletException, IOException {
        File file = null;

        // getPathTranslated gives the filesystem path for the extra path after the servlet; null
        // means no mapfile was named, reported as an HTML page rather than an HTTP error status.
        String path = req.getPathTranslated();

        if (path == null) {
            sendErrorResponse(resp, "No mapfile specified");
            return;
        } else {
            file = new File(path);
        }

        // The method is checked only after a path is found, so a non-GET without a path still gets
        // the error page; otherwise InvalidRequestException, an IOException, propagates to the
        // caller.
        if (!req.getMethod().equalsIgnoreCase("GET")) {
            throw new InvalidRequestException("ImagemapServlet.serviceRequest: bad method");
        }

        // if no query portion, make a 'menu'
        Point point = null;
        String query = req.getQueryString();

        // A missing query, or one with no comma-separated tokens, becomes (0,0), which
        // parseMapFile treats as a menu request.
        if (query == null) {
            point = new Point (0,0);
        } else { // else parse the x,y coords
            StringTokenizer st = new StringTokenizer(query,",");
            if (st.countTokens() == 0) {
                point = new Point (0,0);
            } else if (st.countTokens() == 2) {
                try {
                    int x = Integer.parseInt(st.nextToken());
                    int y = Integer.parseInt(st.nextToken());
                    point = new Point (x, y);
                } catch (NumberFormatException ne) {
                    sendErrorResponse(resp, "Arguments in unknown format, " +
                                      "client may not support ISMAP.");
                    return;
                }
            } else {
                sendErrorResponse(resp, "Wrong number of arguments, " +
                                  "client may not support ISMAP.");
                return;
            }
        }

        parseMapFile(req, resp, point, file);
    }


    /**
     * Parses the mapfile.
     */
    public void parseMapFile(HttpServletRequest req,
                             HttpServletResponse resp,
			     Point p,
			     File f) throws IOException {
        FileInputStream fis;
        StreamTokenizer st;
        URL defaultURL = null;
        URL bestURL = null;
        // Smallest squared distance seen among point lines; starting at the maximum int lets the
        // first point line always win.
        int bestDistance = Integer.MAX_VALUE;
        boolean menu = false;
        // Collects one anchor per region in menu mode and stays empty otherwise.
        String menuString = new String();

        // if p is (0,0), this is a menu
        if (p.x == 0 && p.y == 0) {
            menu = true;
        }

        try {
            fis = new FileInputStream(f);
        } catch (FileNotFoundException fe) {
            // Path info comes from the request and is echoed into HTML, so it is escaped.
            sendErrorResponse (resp, "Mapfile \"" + escapeHtml(req.getPathInfo()) + "\" not found");
            return;
        }

        st = new StreamTokenizer (fis);
        // End of line comes back as a token, which lets each directive discard its leftover tokens
        // up to the line end.
        st.eolIsSignificant(true);

        // wordChars() to add ! # $ % & : ; = ? @ _ - + * / etc.
        // as legal word characters, since these are used in
        // mapfiles, but not defined in default StreamTokenizer wordChars
        st.wordChars('!','!');
        // The range '#'..'/' includes ',', so commas are word characters by default; parsePoint
        // switches that off while reading a coordinate pair.
        st.wordChars('#','/');
        st.wordChars(':',';');
        st.wordChars('=','=');
        st.wordChars('?','@');
        st.wordChars('_','_');

	// get baseURL of request for default and base directives
        URL baseURL = null;
        // A protocol such as "HTTP/1.0" is split on '/' and only its first token becomes the URL
        // scheme.
        StringTokenizer slashTokens = new StringTokenizer(req.getProtocol(),"/");
	String baseName = "";
	if (req.getPathInfo() == null)
	    baseName = "/";
	else
	    baseName = req.getPathInfo();
	if (req.getServerPort() != 80) 
	    baseURL = new URL(slashTokens.nextToken() + "://" +
			      req.getServerName() + ":" +
			      req.getServerPort() + baseName);
	else
	    baseURL = new URL(slashTokens.nextToken() + "://" +
			      req.getServerName() + baseName);

        // start parsing the mapfile
        try {
            // The label lets each branch jump to the next line once it has consumed its own
            // tokens.
            TOKEN:
            while (st.nextToken() != StreamTokenizer.TT_EOF) {
                switch (st.ttype) {
                  case StreamTokenizer.TT_WORD:
                    String theType = st.sval;
                    URL theURL = null;
                    // Because '#' is a word character, a comment arrives as a word beginning with
                    // '#'; the rest of its line is discarded.
                    if (theType.startsWith("#")) {
                        // read beyond end of line, a comment
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
                        continue TOKEN;

                    } else if (theType.equalsIgnoreCase("rect") ||
                        theType.equalsIgnoreCase("rectangle")) {
                        // The token after the type is the target URL, resolved against the current
                        // baseURL so that relative paths work.
                        st.nextToken();
                        theURL = new URL(baseURL,st.sval);
                        Point pt1 = parsePoint(st);
			Point pt2 = parsePoint(st);
                        // Moves on to the optional quoted label or to the end of line, whichever
                        // parseMenuText then sees.
                        st.nextToken();
                        if (menu) {
                            menuString = parseMenuText(st, theURL, theType, menuString);
                        } else {
                            // The first matching region wins; the method returns at once, and
                            // finally still closes the mapfile.
                            if (pointInRect(p, pt1, pt2)) {
                                sendResponse(resp, theURL);
                                return;
                            }
                        }
                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

                    } else if (theType.equalsIgnoreCase("circle") ||
                        theType.equalsIgnoreCase("circ")) {
                        st.nextToken();
                        theURL = new URL(baseURL,st.sval);
                        // The second point lies on the circle's edge, and its distance from the
                        // centre sets the radius.
                        Point centerPt = parsePoint(st);
                        Point circPt = parsePoint(st);
			st.nextToken();
                        if (menu) {
                            menuString = parseMenuText(st, theURL, theType, menuString);
                        } else {
                            if (pointInCircle(p, centerPt, circPt)) {
                                sendResponse(resp, theURL);
                                return;
                            }
                        }
                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

                    } else if (theType.equalsIgnoreCase("poly") ||
                        theType.equalsIgnoreCase("polygon")) {
                        st.nextToken();
                        theURL = new URL(baseURL,st.sval);
                        st.nextToken();
                        // Vertices are read while the next token is a number; pushBack hands that
                        // number back so parsePoint reads it as x. The loop stops at a quoted
                        // label or at the end of line.
                        Vector polyPoints = new Vector(3);
                        while (st.ttype == StreamTokenizer.TT_NUMBER) {
                            st.pushBack();
                            polyPoints.addElement(parsePoint(st));
                            st.nextToken();
                        }
                        if (menu) {
                            menuString = parseMenuText(st, theURL, theType, menuString);
                        } else {
                            if (pointInPoly(p, polyPoints)) {
                                sendResponse(resp, theURL);
                                return;
                            }
                        }
                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

                    } else if (theType.equalsIgnoreCase("point")) {
                        st.nextToken();
                        theURL = new URL(baseURL,st.sval);
                        Point targetPt = parsePoint(st);
                        // A point line never redirects at once; the nearest one is kept and used
                        // only when no rect, circle or poly contains the click. Because the
                        // comparison is strict, a tie keeps the earlier line.
                        if (distanceSquared(p, targetPt) <  bestDistance) {
                            bestDistance =  distanceSquared(p, targetPt);
                            bestURL = theURL;
                        }

                        if (menu) {
                            menuString = parseMenuText(st, theURL, theType, menuString);
                        }

                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

                    } else if (theType.equalsIgnoreCase("default")) {
                        st.nextToken();
                        theURL = new URL(baseURL,st.sval);
                        // A later default line replaces an earlier one.
                        defaultURL = theURL;

                        st.nextToken(); // EOL or text

                        if (menu) {
                            menuString = parseMenuText(st, theURL, theType, menuString);
                        }

                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

                    } else if (theType.equalsIgnoreCase("base") ||
                               theType.equalsIgnoreCase("base_uri")) {
                        st.nextToken();
                        String theValue = st.sval;
                        String baseName2 = "";
			if (req.getPathInfo() == null)
			    baseName2 = "/";
			else
			    baseName2 = req.getPathInfo();
                        // "map" rebuilds the base from the request as above; "referer" uses the
                        // Referer header when it is present and otherwise keeps the current base;
                        // any other value must be an absolute URL. Only lines after this one see
                        // the new base.
                        if (theValue.equalsIgnoreCase("map")) {
                            StringTokenizer slashTokens2 = new StringTokenizer(req.getProtocol(),"/");
			    if (req.getServerPort() != 80) 
				baseURL = new URL(slashTokens2.nextToken() + "://" +
						  req.getServerName() + ":" +
						  req.getServerPort() + baseName2);
			    else
				baseURL = new URL(slashTokens2.nextToken() + "://" +
						  req.getServerName() + baseName2);
                        }
                        else if (theValue.equalsIgnoreCase("referer")) {
			    String reference = req.getHeader("Referer");
                            if (reference != null)
                                baseURL = new URL(reference);
                        }
			else
			    baseURL = new URL(theValue);
                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

		    } else if (theType.equalsIgnoreCase("text")) {
                        st.nextToken();

                        // A quoted string is appended to the menu as is, without escaping; outside
                        // menu mode the line is skipped.
                        if (menu && st.ttype == '"') {
                            menuString = menuString + st.sval;
                            st.nextToken();
                        }

                        // read beyond end of line
                        while (st.ttype != StreamTokenizer.TT_EOL &&
                               st.ttype != StreamTokenizer.TT_EOF) {
                            st.nextToken();
                        }
			continue TOKEN;

		    } else {
                        // Any other leading word ends parsing, and the catch below turns it into
                        // an error page.
                        throw new InvalidFileFormatException ("Unknown type: " + st.sval);
                    }

                  // Non-word tokens at the start of a line, such as the end of line of a blank
                  // line, are skipped.
                  default:
		    continue TOKEN;
		}
	    }
        } catch (InvalidFileFormatException ble) {
            sendErrorResponse(resp, ble.getMessage());
            return;
        } catch (MalformedURLException mue) {
            // lineno is the tokenizer's current line, where the bad URL was read.
            sendErrorResponse(resp, "Malformed URL at line " + st.lineno());
            return;
        } finally {
            // Runs on every exit from the try, including the early returns after a redirect or an
            // error page.
            fis.close();
        }

        // if a menu was requested, send it & return rather than a redirect
        if (menu) {
            sendMenuResponse(resp, menuString);
            return;
        }

        // if something was found, send it
        if (bestURL != null) {
            // No region held the click, so the nearest point beats the default; when defaultURL is
            // also null, sendResponse answers with 204.
            sendResponse(resp, bestURL);
            return;
        }

        // otherwise send default
        sendResponse(resp, defaultURL);
    }

    /**
     * Parses an (x,y) coordinate.
     * If the coordinate is malformed, a InvalidFileFormatException is thrown.
     */
    protected static Point parsePoint (StreamTokenizer st)
    throws IOException, InvalidFileFormatException {
        Point p = new Point(0,0);
        // Making the comma ordinary returns it as its own token instead of merging it into a word;
        // on success it becomes a word character again.
        st.ordinaryChar(',');
        st.nextToken();

        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            // nval is a double and is truncated, so 10.7 becomes 10.
            p.x = (int) st.nval;
        } else {
            throw new InvalidFileFormatException ("Number expected in mapfile line " + st.lineno());
        }

        // For an ordinary character, nextToken returns the character itself.
        if (st.nextToken() == ',') {
        }
	else {
            throw new InvalidFileFormatException ("Comma expected in mapfile line " + st.lineno());
        }

        st.nextToken();
        if (st.ttype == StreamTokenizer.TT_NUMBER) {
            p.y = (int) st.nval;
        }
	else {
            throw new InvalidFileFormatException ("Number expected in mapfile line " + st.lineno());
        }

        st.wordChars(',',',');
        return p;
    }


    // parse the menu text
    protected static String parseMenuText (StreamTokenizer st, URL defaultURL, String theType, String oldmt) throws IOException {
        // the () part
        String newmt = oldmt + "<P><A HREF=\"" + escapeHtml(defaultURL.toString()) + "\">";
        if (st.ttype == '"') {
            newmt = newmt + st.sval;
            st.nextToken();
        } else {
            newmt = newmt + "(" + theType + ") " + escapeHtml(defaultURL.toString());
        }
        // the anchor </A> part
        newmt = newmt + "</A>\n";
        return newmt;
    }

    /**
     * Determines if the specified point is inside the specified rectangle.
     */
    protected static boolean pointInRect (Point p, Point pt1, Point pt2) {
        // Bounds are inclusive and take pt1 as the smaller and pt2 as the larger corner; with the
        // corners reversed, no point matches.
        if (p.x >= pt1.x & p.x <= pt2.x & p.y >= pt1.y & p.y <= pt2.y) {
            return true;
        }
        return false;
    }

    /**
     * Determines if the specified point is inside the specified circle.
     */
    protected static boolean pointInCircle (Point p, Point centerPt, Point edgePt) {
        // The strict comparison puts edge points outside: with centre (10,10) and edge (10,15) the
        // squared radius is 25, and (13,14) lies 9+16=25 away, so it is not inside.
        if (distanceSquared(p,centerPt) < distanceSquared(edgePt,centerPt)) {
            return true;
        }
        return false;
    }

    /**
     * Determines the distance squared (monotonic) that the specified point is from the
     * specified point.
     */
    protected static int distanceSquared (Point p1, Point p2) {
        // Only comparisons are needed, so no square root is taken; (3,4) measured from (0,0) gives
        // 25.
        return (p1.x-p2.x) * (p1.x - p2.x) + (p1.y - p2.y) * (p1.y - p2.y);
    }

    /**
     * Determines if the specified point is inside the specified polygon.
     *
     */
    protected static boolean pointInPoly(Point theP, Vector pointVector) {
        int [] x=new int[pointVector.size()];
        int [] y=new int[pointVector.size()];

        for (int i=0; i < pointVector.size(); i++) {
            x[i] = ((Point)pointVector.elementAt(i)).x;
            y[i] = ((Point)pointVector.elementAt(i)).y;
        }
        // Polygon treats the vertex list as a closed ring, with the last vertex joined back to the
        // first.
        Polygon p = new Polygon(x,y,pointVector.size());
        if (p.inside(theP.x,theP.y)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends a menu response to the client.
     *
     */
    protected void sendMenuResponse (HttpServletResponse resp, String menuStr)
    throws IOException {
	ServletOutputStream os = resp.getOutputStream();	

        resp.setContentType("text/html");

	os.println ("<HTML>");
	os.println ("<HEAD><TITLE>Imagemap Menu</TITLE></HEAD>");
	os.println ("<BODY>");
	os.println ("<H1>Imagemap Menu</H1>");
        // menuStr already holds the anchors from parseMenuText and from text lines.
        os.println (menuStr);
	os.println ("</BODY>");
	os.println ("</HTML>");
    }

    /**
     * Sends an error message to the client.
     */
    protected void sendErrorResponse (HttpServletResponse resp, String errStr)
    throws IOException {
	ServletOutputStream os = resp.getOutputStream();	
        resp.setContentType("text/html");

	os.println ("<HTML>");
	os.println ("<HEAD><TITLE>Imagemap Servlet Error</TITLE></HEAD>");
	os.println ("<BODY>");
	os.println ("<H1>Imagemap Servlet Error</H1>");
        os.println ("This imagemap serlet encountered an error:<P>");
        // errStr is inserted into the page exactly as given.
        os.println (errStr);
	os.println ("</BODY>");
	os.println ("</HTML>");
    }


    /**
     * Sends a redirect response to the client.
     *
     */
    protected void sendResponse (HttpServletResponse resp, URL redURL)
    throws IOException {
	ServletOutputStream os = resp.getOutputStream();	
        resp.setContentType("text/html");

	// if there is a redURL, use 302, else use 204
        if (redURL != null) {
            // A found URL gets a 302 with a Location header; a null URL, meaning no match and no
            // default, gets 204 No Content.
            resp.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
            resp.setHeader("Location", redURL.toString());
	    // The URL is escaped for the short HTML body.
	    os.println ("Redirect to " + escapeHtml(redURL.toString()));
	}
	else {
            resp.setStatus(HttpServletResponse.SC_NO_CONTENT);
            os.println ("No default specified.");
	}
    }

    // escapes HTML special characters in request text echoed back to the client
    private static String escapeHtml (String s) {
        // Null returns null; otherwise each < > & " becomes its entity, so "<a&b>" gives
        // "&lt;a&amp;b&gt;".
        if (s == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
              case '<': sb.append("&lt;"); break;
              case '>': sb.append("&gt;"); break;
              case '&': sb.append("&amp;"); break;
              case '"': sb.append("&quot;"); break;
              default: sb.append(c);
            }
        }
        return sb.toString();
    }



    /*
     * @return a string describing this servlet.
     */
    public String getServletInfo() {
        return "This Servlet services server-side imagemap requests.";
    }



    public static void main (String args[]) {
    }
}
