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
 * ImagemapServlet is a servlet which services on the server side the requests
 * sent by clients for clickable images.
 * <p>
 * It opens an image map file (a file which describes different hot 
 * shapes, their coordinates, and what URLs to associate with each shape in
 * the image), and notifies the client of the resulting url.
 * <p>Usage:<BR>
 * http://servername/servlet/ImagemapServlet/mapfilename
 * <p>
 * ImagemapServlet supports the NCSA imagemap protocol, 
 * as well as the menus extension (which doesn't require any special action
 * on the part of the server).
 * <p>
 */
public class ImagemapServlet extends HttpServlet
{

/**
 * Services a client request and responds appropriately.
 * @param request the request received from the client
 * @param response how to reply to the client with the results of this request
 */
public void service (HttpServletRequest request,
		     HttpServletResponse response) throws ServletException,
							  IOException
    {
    // Open the mapfile
    String pathTranslated = request.getPathTranslated();
    // The map file path comes from the extra path after the servlet name.
    if (pathTranslated == null)
	{// No filename was specified
	sendErrorResponse(response, "No mapfile specified");
	return;
	}
    File mapfile = new File(pathTranslated);

    // Only GET is accepted because the click arrives in the query string.
    if (!request.getMethod().equalsIgnoreCase("GET"))
	throw new InvalidRequestException("ImagemapServlet.serviceRequest: " +
					  "bad method");

    // Read the query string
    String query = request.getQueryString();

    // Query is in the form "x, y".
    Point clicked;
    // No query counts as a click at 0,0, which parseMapFile answers with a menu.
    if (query == null)
	clicked = new Point(0, 0);
    else
	{// split the query into x and y tokens
	// ISMAP clients send "x,y", e.g. "120,45". Any other token count is refused, and a space after
	// the comma makes parseInt fail.
	StringTokenizer st = new StringTokenizer(query, ",");
	if (st.countTokens() == 0)
	    clicked = new Point(0, 0);
	else if (st.countTokens() != 2)
	    {// The client didn't send enough args
	    sendErrorResponse(response, "Wrong number of arguments, "
			      + "client may not support ISMAP.");
	    return;
	    }
	else
	    try {
		// Convert the args to ints
		int x = Integer.parseInt(st.nextToken());
		int y = Integer.parseInt(st.nextToken());
		clicked = new Point(x,y);
		}
		catch (NumberFormatException nfe)
		    {// The args were in some unknown format
		    sendErrorResponse(response, "Arguments in unknown format, "
				      + "client may not support ISMAP.");
		    return;
		    }
	}

    // Parse the map file now that we have the click point
    parseMapFile(request, response, clicked, mapfile);
    }

/**
 * parseMapFile takes a URL File object which it assumes to be a map file and
 * a point which defines where in the map the mouse was clicked.  
 * parseMapFile attempts to determine what link the clickpoint is over, and
 * how to generate a representation of that link.	
 */
public void parseMapFile(HttpServletRequest request,
			 HttpServletResponse response,
			 Point clickedPoint, 
			 File mapFile) throws IOException
    {
    // For keeping track of what to send back to client during processing
    boolean menuParse = false;
    URL defaultLink = null;
    URL bestLink = null;
    // Holds a squared distance, so it starts at the largest int and any point entry beats it.
    int bestDistance = Integer.MAX_VALUE;
    String menuItems = new String();

    // Check for the magical coordinates 0,0 which mean we want a menu
    if (clickedPoint.x == 0 && clickedPoint.y == 0)
	menuParse = true;

    // Attempt to open the mapfile for reading.
    FileInputStream imin;
    try {
	imin = new FileInputStream(mapFile);
    } catch (FileNotFoundException e) {
	sendErrorResponse(response,
			  "Mapfile \"" + request.getPathInfo() + "\" not found");
	return;
    }
    // The finally below closes the map file on every way out, including the early returns after a
    // match.
    try {

    // Create the streamtokenizer that will do most of the work
    StreamTokenizer mapTokens = new StreamTokenizer(imin);
    // End of line is reported so each entry's trailing tokens can be skipped up to the next line.
    mapTokens.eolIsSignificant(true);
    // These ranges keep URLs such as "/a/b.html?x=1" and "#" comments as single words. The '#' to
    // '/' range includes ',', which parsePoint makes a separator only while reading a point. '"'
    // stays a quote character for menu labels.
    mapTokens.wordChars('!', '!');
    mapTokens.wordChars('#', '/');
    mapTokens.wordChars(':', ';');
    mapTokens.wordChars('=', '=');
    mapTokens.wordChars('?', '@');
    mapTokens.wordChars('_', '_');

    // Set up the default base by the name of the server we're running on
    StringTokenizer protoTokenizer = new StringTokenizer(request.getProtocol(), "/");
    String pathInfo = (request.getPathInfo()==null)?"/":request.getPathInfo();
    URL baseURL;
    // Port 80 is left out of the base URL. The scheme is the request protocol before '/', e.g.
    // "HTTP/1.0" gives "HTTP".
    if (request.getServerPort() != 80)
	baseURL = new URL(protoTokenizer.nextToken() + "://" +
			  request.getServerName() + ":" +
			  request.getServerPort() + pathInfo);
    else
	baseURL = new URL(protoTokenizer.nextToken() + "://" +
			  request.getServerName() + pathInfo);

    // Read the map file
    try {
	// Each line is "shape url coordinates [label]", and its first word selects the shape.
	while (mapTokens.nextToken() != StreamTokenizer.TT_EOF)
	    {
	    URL url;
	    String shape;
	    switch(mapTokens.ttype)
		{
		case StreamTokenizer.TT_WORD:
		    shape = mapTokens.sval;

		    // First see if it's a format we know
		    if (shape.startsWith("#"))
			{// It's a comment line
			// Consumes tokens up to end of line; the outer loop then reads the next line's first
			// word.
			while(mapTokens.ttype!=StreamTokenizer.TT_EOL &&
			      mapTokens.ttype!=StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}
		    if (shape.equalsIgnoreCase("rect") ||
			shape.equalsIgnoreCase("rectangle"))
			{// It's a rectangle
			Point upperLeft, lowerRight;

			mapTokens.nextToken();
			// Relative URLs resolve against the current base, which a base line earlier in the
			// file may have changed.
			url = new URL(baseURL, mapTokens.sval);
			upperLeft = parsePoint(mapTokens);
			lowerRight = parsePoint(mapTokens);
			// Reads the token after the last point so a quoted label, if any, is current for
			// parseMenuText.
			mapTokens.nextToken();

			// In menu mode no hit test is made. Every shape adds an entry, and the menu is sent
			// after the whole file is read.
			if (menuParse)
			    {// We want a menu instead of a single link
			    menuItems = parseMenuText(mapTokens,
						      url,
						      shape,
						      menuItems);
			    }
			else
			    if (pointInRect(clickedPoint, upperLeft, lowerRight))
				{// We have a match, we're done
				sendResponse(response, url);
				return;
				}
			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}

		    if (shape.equalsIgnoreCase("circle") ||
			shape.equalsIgnoreCase("circ"))
			{// It's a circle
			Point center, edge;

			mapTokens.nextToken();
			url = new URL(baseURL, mapTokens.sval);
			center = parsePoint(mapTokens);
			edge = parsePoint(mapTokens);
			mapTokens.nextToken();

			if (menuParse)
			    {// We want a menu instead of a single link
			    menuItems = parseMenuText(mapTokens,
						      url,
						      shape,
						      menuItems);
			    }
			else
			    if (pointInCircle(clickedPoint, center, edge))
				{// We have a match, we're done
				sendResponse(response, url);
				return;
				}
			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}

		    if (shape.equalsIgnoreCase("poly") ||
			shape.equalsIgnoreCase("polygon"))
			{// It's a polygon
			Vector points = new Vector(3);

			mapTokens.nextToken();
			url = new URL(baseURL, mapTokens.sval);

			mapTokens.nextToken();
			// Points are read while the next token is a number. pushBack lets parsePoint read that
			// number again as its x value.
			while (mapTokens.ttype == StreamTokenizer.TT_NUMBER)
			    {// put all the points in a vector
			    mapTokens.pushBack();
			    points.addElement(parsePoint(mapTokens));
			    mapTokens.nextToken();
			    }

			if (menuParse)
			    {// We want a menu instead of a single link
			    menuItems = parseMenuText(mapTokens,
						      url,
						      shape,
						      menuItems);
			    }
			else
			    {// See if the point is in the polygon
			    if (pointInPoly(clickedPoint, points))
				{// We have a match, we're done
				sendResponse(response, url);
				return;
				}
			    }
			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}
		    if (shape.equalsIgnoreCase("point"))
			{// It's . . . a point
			Point center;

			mapTokens.nextToken();
			String urlString = mapTokens.sval;
			url = new URL(baseURL, urlString);

			// Point entries never return early. The nearest point over the whole file wins, and a
			// tie keeps the earlier one.
			center = parsePoint(mapTokens);

			// Compare distances to the clickedPoint
			if (distanceSquared(clickedPoint, center) < bestDistance)
			    {// The current point is the closest so far
			    bestDistance = distanceSquared(clickedPoint, center);
			    bestLink = url;
			    }

			if (menuParse)
			    {// We want a menu instead of a single link 
			    menuItems = parseMenuText(mapTokens,
						      url,
						      shape,
						      menuItems);
			    }
			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}
		    if (shape.equalsIgnoreCase("default"))
			{// It's the catch-all url
			mapTokens.nextToken();
			String urlString = mapTokens.sval;
			// A later default line replaces an earlier one.
			defaultLink = new URL(baseURL, urlString);

			mapTokens.nextToken();

			if (menuParse)
			    {// We want a menu instead of a single link
			    menuItems = parseMenuText(mapTokens,
						      defaultLink,
						      shape,
						      menuItems);
			    }

			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}
		    if (shape.equalsIgnoreCase("base") ||
			shape.equalsIgnoreCase("base_uri"))
			{// Here we're potentially altering the base of this file.
			mapTokens.nextToken();
			String baseString = mapTokens.sval;
			String mapPathInfo = (request.getPathInfo()==null)?"/":request.getPathInfo();

			// "map" resets the base to the map file's own URL, "referer" to the calling page when
			// that header is present. Anything else must be an absolute URL.
			if (baseString.equalsIgnoreCase("map"))
			    {// Set the base of this file to the mapfile
			    StringTokenizer protoTokenizer2 
				= new StringTokenizer(request.getProtocol(),
						      "/");
			    if (request.getServerPort() != 80)
				baseURL = new URL(protoTokenizer2.nextToken()
						  + "://" +
						  request.getServerName() + ":" +
						  request.getServerPort() + mapPathInfo);
			    else
				baseURL = new URL(protoTokenizer2.nextToken()
						  + "://" +
						  request.getServerName() + mapPathInfo);
			    }
			else
			    if (baseString.equalsIgnoreCase("referer"))
				{// Set the base of this file to the calling page
				String refURLString = request.getHeader("Referer");
				if (refURLString != null)
				    baseURL = new URL(refURLString);
				}
			    else// Set the base of this file to the passed string
				baseURL = new URL(baseString);

			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}
		    if (shape.equalsIgnoreCase("text"))
			{// It's some text that should appear in the menu
			mapTokens.nextToken();

			if (menuParse)
			    {// A menu entry indeed
			    // Only a quoted string is added to the menu.
			    if (mapTokens.ttype == '\"')
				{// A quoteted String, add it to the menu
				menuItems += mapTokens.sval;
				mapTokens.nextToken();
				}
			    // Otherwise, ignore
			    }

			while (mapTokens.ttype != StreamTokenizer.TT_EOL &&
			       mapTokens.ttype != StreamTokenizer.TT_EOF)
			    mapTokens.nextToken();
			continue;
			}
		    else
			{// Unknown type
			// Any other first word aborts the request with an error page naming it.
			throw new InvalidFileFormatException("Unknown type: " +
							     mapTokens.sval);
			}
		// Numbers, quoted strings and end-of-line tokens at the start of a line are skipped.
		default:// We're at the wrong level, keep going.
		    continue;
		}
	    }
    } catch (InvalidFileFormatException iffe) {// Something was wrong with the mapfile
	sendErrorResponse(response, iffe.getMessage());
	return;
    } catch (MalformedURLException mue) {// Something was wrong with a referenced URL
	// lineno is the tokenizer's current line in the map file.
	sendErrorResponse(response, "Malformed URL at line " +
			  mapTokens.lineno());
	return;
    }

    // We reached the end of the file without ever returning an
    // URL.  This is either a menu request, a closest match, or
    // the default link is used.
    if (menuParse)
	{// It's a menu request
	sendMenuResponse(response, menuItems);
	return;
	}
    // Reached only without a menu request or a shape hit. The nearest point wins; otherwise the
    // default, which may be null.
    if (bestLink != null)
	{// It turns out we matched a point
	sendResponse(response, bestLink);
	}
    else
	{// We probably didn't match anything.  Use default
	sendResponse(response, defaultLink);
	}
    } finally {
	imin.close();
    }
    }

/**
 * Reads "x,y" as two numbers around a comma.
 */
protected static Point parsePoint(StreamTokenizer aTokenizer)
    throws IOException, InvalidFileFormatException
    {
    Point aPoint = new Point(0,0);

    // make the comma an ordinary character so it separates the values
    aTokenizer.ordinaryChar(',');

    // parse an X value
    aTokenizer.nextToken();
    if (aTokenizer.ttype != StreamTokenizer.TT_NUMBER)
	throw new InvalidFileFormatException("Number expected in mapfile line " +
					     aTokenizer.lineno());
    // The cast truncates, so 12.7 becomes 12.
    aPoint.x = (int) aTokenizer.nval;

    if (aTokenizer.nextToken() != ',')
	throw new InvalidFileFormatException("Comma expected in mapfile line " +
					     aTokenizer.lineno());

    // parse an Y value
    aTokenizer.nextToken();
    if (aTokenizer.ttype != StreamTokenizer.TT_NUMBER)
	throw new InvalidFileFormatException("Number expected in mapfile line " +
					     aTokenizer.lineno());
    aPoint.y = (int) aTokenizer.nval;

    // turn the comma back into a word
    aTokenizer.wordChars(',', ',');
    return aPoint;
    }

protected static String parseMenuText(StreamTokenizer aTokenizer,
				      URL url,
				      String shape,
				      String prevMenuItems)
    throws IOException
    {
    String menuItems = prevMenuItems;

    // build a menu entry
    menuItems += "<P><A HREF=\"";
    menuItems += escapeHtml(url.toString());
    menuItems += "\">";

    if (aTokenizer.ttype == '"')
	{// A label was specified, use it.
	menuItems += aTokenizer.sval;
	aTokenizer.nextToken();
	}
    else
	{// No label specified, use a default.
	menuItems += "(" + shape + ") ";
	menuItems += escapeHtml(url.toString());
	}

    menuItems += "</A>\n";
    return menuItems;
    }

protected static boolean pointInRect(Point clicked, Point upperLeft,
				     Point lowerRight)
    {
    // Edges count as inside. The first point must be the upper-left corner; with the corners
    // swapped, no click matches.
    if (clicked.x >= upperLeft.x &&
	clicked.x <= lowerRight.x &&
	clicked.y >= upperLeft.y &&
	clicked.y <= lowerRight.y)
	return true;
    else return false;
    }

protected static boolean pointInCircle(Point clicked, Point center, Point edge)
    {
    // The radius runs from center to edge, compared squared. E.g. center 0,0 and edge 3,4 give 25,
    // so a click at 3,4 (also 25) is outside.
    if (distanceSquared(clicked, center) < distanceSquared(edge, center))
	return true;
    else return false;
    }

/**
 * E.g. (0,0) to (3,4) gives 9 + 16 = 25.
 */
protected static int distanceSquared(Point pt1, Point pt2)
    {
    return ((pt1.x - pt2.x) * (pt1.x - pt2.x) +
	    (pt1.y - pt2.y) * (pt1.y - pt2.y));
    }

protected static boolean pointInPoly(Point clicked, Vector points)
    {
    int[] xValues = new int[points.size()];
    int[] yValues = new int[points.size()];

    // First convert the vector of Points to reasonable values
    // for the polygon class
    for (int i = 0; i < points.size(); i++)
	{// add the Xs and Ys to the ints
	xValues[i] = ((Point) points.elementAt(i)).x;
	yValues[i] = ((Point) points.elementAt(i)).y;
	}

    // Polygon joins the last point back to the first, so the map line need not repeat it.
    Polygon workPoly = new Polygon(xValues, yValues, points.size());

    if (workPoly.inside(clicked.x, clicked.y))
	return true;
    else return false;
    }

protected void sendMenuResponse(HttpServletResponse response, String menuText)
    throws IOException
    {
    ServletOutputStream responseStream = response.getOutputStream();

    response.setContentType("text/html");

    responseStream.println("<HTML>");
    responseStream.println("<HEAD><TITLE>Imagemap Menu</TITLE></HEAD>");
    responseStream.println("<BODY>");
    responseStream.println("<H1>Imagemap Menu</H1>");
    responseStream.println(menuText);
    responseStream.println("</BODY>");
    responseStream.println("</HTML>");
    }

protected void sendErrorResponse(HttpServletResponse response, String errorMsg)
    throws IOException
    {
    ServletOutputStream responseStream = response.getOutputStream();

    response.setContentType("text/html");

    responseStream.println("<HTML>");
    responseStream.println("<HEAD><TITLE>Imagemap Servlet Error</TITLE></HEAD>");
    responseStream.println("<BODY>");
    responseStream.println("<H1>Imagemap Servlet Error</H1>");
    responseStream.println("This imagemap serlet encountered an error:<P>");
    // Escaped because the message can carry request path info.
    responseStream.println(escapeHtml(errorMsg));
    responseStream.println("</BODY>");
    responseStream.println("</HTML>");
    }

// Escape markup characters so request data is shown as plain text
private static String escapeHtml(String s)
    {
    // null passes through as null.
    if (s == null)
	return null;
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < s.length(); i++)
	{
	char c = s.charAt(i);
	// Covers the four characters that can end text or a double-quoted attribute; single quotes
	// pass unchanged.
	if (c == '<') sb.append("&lt;");
	else if (c == '>') sb.append("&gt;");
	else if (c == '&') sb.append("&amp;");
	else if (c == '"') sb.append("&quot;");
	else sb.append(c);
	}
    return sb.toString();
    }

protected void sendResponse(HttpServletResponse response, URL url)
    throws IOException
    {
    ServletOutputStream responseStream = response.getOutputStream();
    response.setContentType("text/html");
    // Without a URL a 204 is sent, so the browser stays on the current page.
    if (url != null) {// Send a redirect to the correct URL
	response.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
	response.setHeader("Location", url.toString());
	responseStream.println("Redirect to " + escapeHtml(url.toString()));
    }
    else {// We have no URL, send a "no content" result
	response.setStatus(HttpServletResponse.SC_NO_CONTENT);
	responseStream.println("No default specified.");
    }
}

/**
 * Returns information about this servlet in the form of a string.
 */
public String getServletInfo ()
    {
    return("This Servlet services server-side imagemap requests.");
    }

public static void main(String[] args)
    {
    }
}
