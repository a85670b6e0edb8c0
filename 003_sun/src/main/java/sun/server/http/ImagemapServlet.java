/*
 * Answers server-side imagemap clicks. service takes the mapfile path from the translated path
 * info and a click point from an "x,y" query string, then parseMapFile reads the mapfile one line
 * at a time. It tests the click against rect, circle and poly entries in file order and redirects
 * to the first hit. Point entries keep the nearest target, default keeps a fallback, and base
 * lines change what later relative targets resolve against. When the click is 0,0 or there is no
 * query, every entry becomes a link on an HTML menu page instead.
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

import sun.servlet.http.InvalidRequestException;

public class ImagemapServlet extends HttpServlet {

    public void service(HttpServletRequest req, HttpServletResponse res)
        throws ServletException, IOException {

        String mapfilename = null;

        // Map file from the translated path
        mapfilename = req.getPathTranslated();
        // With no extra path after the servlet name there is no mapfile to open, so an HTML error
        // page is sent and nothing is parsed.
        if (mapfilename == null) {
            sendErrorResponse(res, "No mapfile specified");
            return;
        }
        File mapfile = new File(mapfilename);

        // Should be GET method
        if (!req.getMethod().equalsIgnoreCase("GET")) {
            // This check runs after the mapfile check, so a request that is not GET and has no
            // mapfile gets the mapfile error page rather than this exception.
            throw new InvalidRequestException("ImagemapServlet.serviceRequest: " +
                                       "bad method");
        }

        Point loc = null;
        String query;
        // With no query there is no click, and the point 0,0 makes parseMapFile build a menu.
        if ((query = req.getQueryString()) == null) {
            loc = new Point(0, 0);
        }
        else {
            StringTokenizer tz = new StringTokenizer(query, ",");
            // A query made only of commas, such as ",", yields no tokens and is treated like a
            // missing click.
            if (tz.countTokens() == 0) {
                loc = new Point(0, 0);
            }
            else if (tz.countTokens() == 2) {
                try {
                    // parseInt accepts no spaces, so "10, 20" fails on " 20" and gets the
                    // unknown-format error.
                    int x = Integer.parseInt(tz.nextToken());
                    int y = Integer.parseInt(tz.nextToken());
                    loc = new Point(x, y);
                } catch (NumberFormatException e) {
                    sendErrorResponse(res, "Arguments in unknown format, " +
                                           "client may not support ISMAP.");
                    return;
                }
            } else {
                sendErrorResponse(res, "Wrong number of arguments, " +
                                           "client may not support ISMAP.");
                return;
            }
        }

        parseMapFile(req, res, loc, mapfile);
    }

    /**
     * Reads the whole mapfile in one pass, sending at most one response, and closes the file
     * before returning.
     */
    public void parseMapFile(HttpServletRequest req, HttpServletResponse res,
                  Point loc, File mapfile)
        throws IOException {

        StreamTokenizer tz;

        // Control
        int menu = 0;
        FileInputStream filein;

        // Storage
        URL defaultUrl = null;
        // Holds the raw target token of the current entry before it is resolved against base.
        String type;
        URL url = null;
        URL closest = null;
        // Starts at the largest int so that the first point entry normally becomes closest.
        int dist = Integer.MAX_VALUE;

        // Result of menu
        String menudoc = new String();

        // No coordinates given: build a menu of all targets instead
        if (loc.x == 0 && loc.y == 0)
            menu = 1;

        // Open up the mapfile.
        try {
            filein = new FileInputStream(mapfile);
        } catch (FileNotFoundException e) {
            sendErrorResponse(res, "Mapfile \"" + escapeHtml(req.getPathInfo())
                                        + "\" not found");
            return;
        }

        // Line ends are returned as tokens, so each entry can skip the rest of its own line.
        tz = new StreamTokenizer(filein);
        tz.eolIsSignificant(true);
        tz.wordChars(33, 33);
        tz.wordChars(35, 47); // # through /, so comments and paths are words
        tz.wordChars(58, 59);
        tz.wordChars(61, 61); // = sign
        tz.wordChars(63, 64);
        tz.wordChars(95, 95); // underscore

        StringTokenizer protocol = new StringTokenizer(req.getProtocol(), "/");
        String relative = (req.getPathInfo() == null)
                                        ? "/" : req.getPathInfo();
        URL base = null;
        if (req.getServerPort() != 80) {
            base = new URL(protocol.nextToken() + "://" + req.getServerName()
                  + ":" + req.getServerPort() + relative);
        } else {
            base = new URL(protocol.nextToken() + "://" + req.getServerName()
                  + relative);
        }

        // Parse the mapfile.
        try {
            String keyword;
            Point p1, p2;
            Vector vp;
            // Tokens that are not words, such as blank-line EOLs or stray numbers, fall through to
            // the default case and are skipped.
            while (tz.nextToken() != StreamTokenizer.TT_EOF) {
                switch (tz.ttype) {
                    case StreamTokenizer.TT_WORD:
                    keyword = tz.sval;
                    // '#' is a word character, so a comment starts as a single word beginning with
                    // '#'.
                    if (keyword.startsWith("#")) {
                        // It's a comment
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else if (keyword.equalsIgnoreCase("rect")
                            || keyword.equalsIgnoreCase("rectangle")) {
                        tz.nextToken();
                        type = tz.sval;
                        url = new URL(base, type);
                        // The first point must be the upper-left corner and the second the
                        // lower-right, because pointInRect compares them in that order.
                        p1 = parsePoint(tz);
                        p2 = parsePoint(tz);

                        // Moves onto the token after the coordinates, which parseMenuText checks
                        // for a quoted label.
                        tz.nextToken();
                        if (menu != 0) {
                            menudoc = parseMenuText(tz, url, keyword, menudoc);
                        } else if (pointInRect(loc, p1, p2)) {
                            sendResponse(res, url);
                            return;
                        }
                        // Discards whatever remains of the line so that trailing tokens are not
                        // read as keywords.
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                        && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else if (keyword.equalsIgnoreCase("circle")
                            || keyword.equalsIgnoreCase("circ")) {
                        tz.nextToken();
                        type = tz.sval;
                        url = new URL(base, type);
                        // The first point is the centre and the second is any point on the edge,
                        // which together fix the radius.
                        p1 = parsePoint(tz);
                        p2 = parsePoint(tz);

                        tz.nextToken();
                        if (menu != 0) {
                            menudoc = parseMenuText(tz, url, keyword, menudoc);
                        } else if (pointInCircle(loc, p1, p2)) {
                            sendResponse(res, url);
                            return;
                        }
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                        && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else if (keyword.equalsIgnoreCase("poly")
                            || keyword.equalsIgnoreCase("polygon")) {
                        tz.nextToken();
                        type = tz.sval;
                        url = new URL(base, type);
                        // Coordinate pairs are read while the next token is a number. pushBack
                        // lets parsePoint read that number again, and the loop stops at EOL or at
                        // a quoted label.
                        tz.nextToken();
                        vp = new Vector(3);
                        while (tz.ttype == StreamTokenizer.TT_NUMBER) {
                            tz.pushBack();
                            vp.addElement(parsePoint(tz));
                            tz.nextToken();
                        }

                        if (menu != 0) {
                            menudoc = parseMenuText(tz, url, keyword, menudoc);
                        } else if (pointInPoly(loc, vp)) {
                            sendResponse(res, url);
                            return;
                        }
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                        && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else if (keyword.equalsIgnoreCase("point")) {
                        tz.nextToken();
                        type = tz.sval;
                        url = new URL(base, type);
                        p1 = parsePoint(tz);
                        tz.nextToken();
                        // Point entries never stop parsing. The comparison is strict, so on a tie
                        // the earlier entry is kept: from click 10,10, both 13,14 and 10,15 are 25
                        // away, and 13,14 stays.
                        if (distanceSquared(loc, p1) < dist) {
                            dist = distanceSquared(loc, p1);
                            closest = url;
                        }
                        if (menu != 0)
                            menudoc = parseMenuText(tz, url, keyword, menudoc);
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                        && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else if (keyword.equalsIgnoreCase("default")) {
                        // A later default replaces an earlier one, so the last default in the file
                        // is used.
                        tz.nextToken();
                        type = tz.sval;
                        defaultUrl = new URL(base, type);
                        tz.nextToken();
                        if (menu != 0) {
                            menudoc = parseMenuText(tz,
                                        defaultUrl, keyword, menudoc);
                        }
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                        && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else if (keyword.equalsIgnoreCase("base")
                            || keyword.equalsIgnoreCase("base_uri")) {
                        // A base entry affects only the entries after it: "map" restores the
                        // mapfile URL, "referer" uses the Referer header when one is present, and
                        // any other value must be an absolute URL.
                        tz.nextToken();
                        type = tz.sval;
                        String path = (req.getPathInfo() == null)
                                                ? "/" : req.getPathInfo();
                        if (type.equalsIgnoreCase("map")) {
                            StringTokenizer pr =
                                        new StringTokenizer(req.getProtocol(),
                                                 "/");
                            if (req.getServerPort() != 80) {
                                base = new URL(pr.nextToken() + "://" +
                                             req.getServerName() + ":" +
                                             req.getServerPort() + path);
                            } else {
                                base = new URL(pr.nextToken() + "://" +
                                             req.getServerName() + path);
                            }
                        } else if (type.equalsIgnoreCase("referer")) {
                            String header = req.getHeader("Referer");
                            if (header != null)
                                base = new URL(header);
                        } else {
                            base = new URL(type);
                        }
                        while (tz.ttype != StreamTokenizer.TT_EOL
                                        && tz.ttype != StreamTokenizer.TT_EOF)
                            tz.nextToken();
                    } else {
                        // An unknown keyword stops parsing, and its message becomes the error
                        // page.
                        throw new InvalidFileFormatException("Unknown type: "
                                                            + tz.sval);
                    }
                    break;
                    default:
                    break;
                }
            }
        } catch (InvalidFileFormatException e) {
            sendErrorResponse(res, e.getMessage());
            return;
        } catch (MalformedURLException e) {
            // lineno shows where the tokenizer stood when the target failed to resolve.
            sendErrorResponse(res, "Malformed URL at line " + tz.lineno());
            return;
        } finally {
            filein.close();
        }

        // Without a shape hit, the order of choice is the menu, then the nearest point, then the
        // default; a null default leads sendResponse to reply 204.
        if (menu != 0)
            sendMenuResponse(res, menudoc);
        else if (closest != null)
            sendResponse(res, closest);
        else
            sendResponse(res, defaultUrl);
        return;
    }


    // Helper method to parse points in a mapfile.

    protected static Point parsePoint(StreamTokenizer tz)
                    throws IOException, InvalidFileFormatException {
        // Reads one "x,y" pair starting at the next token.
        Point p = new Point(0, 0);

        // The setup made ',' a word character, so without this change "10,20" would give the
        // number 10 followed by the word ",20".
        tz.ordinaryChar(',');

        tz.nextToken();
        if (tz.ttype != StreamTokenizer.TT_NUMBER)
            throw new InvalidFileFormatException("Number expected in" +
                                   " mapfile line " + tz.lineno());
        // nval is a double and the cast truncates it, so 12.7 becomes 12.
        p.x = (int)tz.nval;

        // An ordinary character comes back as its own char code, which is the value compared here.
        if ((tz.nextToken()) != ',')
            throw new InvalidFileFormatException("Comma expected in" +
                               " mapfile line " + tz.lineno());

        tz.nextToken();
        if (tz.ttype != StreamTokenizer.TT_NUMBER)
            throw new InvalidFileFormatException("Number expected in" +
                                " mapfile line " + tz.lineno());
        p.y = (int)tz.nval;

        // Makes ',' a word character again so that targets and labels containing commas stay
        // whole.
        tz.wordChars(',', ',');

        return p;
    }


    /**
     * Appends one paragraph link and returns the longer menu string, because Java strings cannot
     * be changed in place.
     */
    protected static String parseMenuText(StreamTokenizer tz, URL url,
                               String shape, String menudoc)
                        throws IOException {

        menudoc = menudoc + "<P><A HREF=\"";
        menudoc = menudoc + escapeHtml(url.toString());
        menudoc = menudoc + "\">";
        if (tz.ttype != StreamTokenizer.TT_EOL &&
                                tz.ttype == '"') {
            menudoc = menudoc + tz.sval;
            tz.nextToken();
        }
        else {
            menudoc = menudoc + "(" + shape + ") " + escapeHtml(url.toString());
        }
        menudoc = menudoc + "</A>\n";

        return menudoc;
    }



    // Helper methods for imagemap geometrical calculations.

    protected static boolean pointInRect(Point x, Point p1, Point p2) {
        // Both bounds are inclusive: with corners 0,0 and 10,5, the point 10,5 is inside and 11,5
        // is not, and no point matches when the corners are swapped.
        if ((x.x >= p1.x) && (x.x <= p2.x) && (x.y >= p1.y) && (x.y <= p2.y))
            return true;
        return false;
    }

    protected static boolean pointInCircle(Point x, Point p1, Point p2) {
        // Squared distances are compared so no square root is needed. The edge is excluded: centre
        // 50,50 with edge 50,60 gives radius² 100, and click 56,58 gives 36+64=100, which is
        // outside.
        if (distanceSquared(x, p1) < distanceSquared(p2, p1))
            return true;
        return false;
    }

    protected static int distanceSquared(Point p1, Point p2) {
        return ((p1.x-p2.x)*(p1.x-p2.x))+((p1.y-p2.y)*(p1.y-p2.y));
    }

    protected static boolean pointInPoly(Point x, Vector vp) {
        // java.awt.Polygon takes separate x and y arrays, so the Points collected by the parser
        // are unpacked into them.
        int []xs = new int[vp.size()];
        int []ys = new int[vp.size()];
        for (int i=0; i < vp.size(); i++) {
            xs[i] = ((Point)vp.elementAt(i)).x;
            ys[i] = ((Point)vp.elementAt(i)).y;
        }
        Polygon p = new Polygon(xs, ys, vp.size());
        return p.inside(x.x, x.y);
    }


    // Escapes request-supplied text before it is written into HTML.
    private static String escapeHtml(String text) {
        // Null passes through unchanged. Only &, <, > and the double quote are replaced, so "a<b"
        // becomes "a&lt;b".
        if (text == null)
            return null;
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '&') sb.append("&amp;");
            else if (c == '<') sb.append("&lt;");
            else if (c == '>') sb.append("&gt;");
            else if (c == '"') sb.append("&quot;");
            else sb.append(c);
        }
        return sb.toString();
    }


    // Helper method for sending HTTP response.

    protected void sendMenuResponse(HttpServletResponse res, String body)
                throws IOException {

        // The body is written as given, because parseMenuText has already built it as HTML.
        ServletOutputStream s = res.getOutputStream();

        res.setContentType("text/html");
        s.println("<HTML>");
        s.println("<HEAD><TITLE>Imagemap Menu</TITLE></HEAD>");
        s.println("<BODY>");
        s.println("<H1>Imagemap Menu</H1>");
        s.println(body);
        s.println("</BODY>");
        s.println("</HTML>");
    }

    protected void sendErrorResponse(HttpServletResponse res, String body)
                throws IOException {

        // No status is set here, and the body is inserted as HTML, which is why callers escape
        // request text before passing it in.
        ServletOutputStream s = res.getOutputStream();

        res.setContentType("text/html");
        s.println("<HTML>");
        s.println("<HEAD><TITLE>Imagemap Servlet Error</TITLE></HEAD>");
        s.println("<BODY>");
        s.println("<H1>Imagemap Servlet Error</H1>");
        s.println("This imagemap servlet encountered an error:<P>");
        s.println(body);
        s.println("</BODY>");
        s.println("</HTML>");
    }

    // Returns redirect for target URL
    protected void sendResponse(HttpServletResponse res, URL url)
                throws IOException {

        ServletOutputStream s = res.getOutputStream();

        res.setContentType("text/html");

        // A found target becomes a 302 redirect through the Location header, and the short body
        // text is escaped.
        if (url != null) {
            res.setStatus(res.SC_MOVED_TEMPORARILY);
            res.setHeader("Location", url.toString());
            s.println("Redirect to " + escapeHtml(url.toString()));
            return;
        }

        // Default
        res.setStatus(res.SC_NO_CONTENT);
        s.println("No default specified.");
    }

    /**
     * Returns a short description of this servlet.
     *
     * @return the servlet information
     */
    public String getServletInfo() {
        return "This Servlet services server-side imagemap requests.";
    }
}
