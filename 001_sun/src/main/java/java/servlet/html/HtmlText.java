package java.servlet.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

/**
 * HtmlText is a class to represent basic text elements <b>em, strong,</b> and
 * <b>tt</b>.
 * It may contain free text and additional tags.  
 *
 * <p>Warning: while this package is closely modeled after
 * the HTML element types, there has been no attempt to insure
 * correctness of the HTML generated from the classes in this
 * package.
 *
 * @see java.servlet.html.HtmlElement
 */

public class HtmlText implements HtmlElement {

    /**
     * The text of this element.
     */

    StringBuffer text;

    /**
     * The open tags that are part of this element.
     */

    StringBuffer openTags;

    /**
     * The close tags that are part of this element.
     */

    StringBuffer closeTags;


    /**
     * Constructor for an empty HtmlText object.
     */

    public HtmlText() {
	// openTags and closeTags stay null until wrap is called; write skips them while null.
	text = new StringBuffer();
    }

   /**
     * Constructor for an HtmlText object given an initial string.
     */

    public HtmlText(String string) {
	text = new StringBuffer(string);;
    }


   /**
     * Constructor for an HtmlText object given an initial string 
     * plus HTML tags.
     * @param text HTML text to be added.
     * @param tags A string of HTML tags used to bracket the input text, 
     *		(separated by commas, i.e., "h1, strong".)
     */

    public HtmlText(String text, String tags) {
	this.text = new StringBuffer(text);
	wrap(tags);
    }

    /**
     * Add a string of text without passing HTML tags.
     *
     * @param text The text string to be added.
     */
    public void add(String text) {
	this.text.append(text);
    }

    /**
     * Add a string of text with passed HTML tags.
     *
     * @param text A string of text to be added during formatting.
     * @param tags A string of HTML tags used to bracket data,
     *		(separated by commas, i.e., "h1, strong".)
     */
    public void add(String text, String tags) {
	// Close tags are inserted at the front so they close in reverse order. Only the name before
	// the first space is closed: "h1, font size=+1" gives "<h1><font size=+1>text</font></h1>".
	StringBuffer cTags = new StringBuffer();
	StringTokenizer tokens = new StringTokenizer(tags, ",");

	while (tokens.hasMoreTokens()) {
	    String token = tokens.nextToken().trim();
	    this.text.append('<');
	    this.text.append(token);
	    this.text.append('>');
	    if (token.indexOf(' ') != -1) {
		cTags.insert(0,"</" + 
		token.substring(0,token.indexOf(' ')) + '>');
	    } else {
		cTags.insert(0,"</" + token + '>');
	    }
	}

	this.text.append(text);
	this.text.append(cTags.toString());
    }

    /**
     * Add a single HTML tag to the text string.
     *
     * @param tag An HTML tag to be wrapped around the text.
     */
    public void addTag(String tag) {
	text.append('<');
	text.append(tag);
	text.append('>');
    }

    /**
     * Add a single HTML tag with additional attribute
     * specifiers to the text string.
     *
     * @param tag An HTML tag to be wrapped around the text.
     * @param attr Additional specifications, i.e. "size=+1".
     */

    public void addTag(String tag, String attr) {
	text.append('<');
	text.append(tag);
	text.append(' ');
	text.append(attr);
	text.append('>');
    }
    

    /**
     * Wrap HTML tags around the current string.
     *
     * @param tags A string of HTML tags used to bracket data,
     *		(separated by commas, i.e., "h1, strong".)
     */

    public void wrap(String tags) {
	// A later wrap adds its open tags after the existing ones and its close tags before them, so
	// it nests inside earlier wraps; a space separates the groups.
	if (openTags == null) {
	    openTags = new StringBuffer();
	    closeTags = new StringBuffer();
	} else {
	    openTags.append(' ');
	    closeTags.append(' ');
	}


	StringTokenizer tokens = new StringTokenizer(tags, ",");

	while (tokens.hasMoreTokens()) {
	    String token = tokens.nextToken().trim();

	    openTags.append('<');
	    openTags.append(token);
	    openTags.append('>');
	    if (token.indexOf(' ') != -1) {
		closeTags.insert(0, "</"  + token.substring(0,token.indexOf(' ')) + '>');
	    } else {
		closeTags.insert(0, "</"  + token + '>');
	    }
	}
    }

    public void write(OutputStream ostream) throws IOException {
	if (openTags != null) {
	    print(ostream, openTags.toString());
	}
	print(ostream, text.toString());
	if (closeTags != null) {
	    print(ostream, closeTags.toString());
	}

    }

    public String toString() {
	// The text is rendered through write into memory, so both forms give the same output.
	ByteArrayOutputStream ostream = new ByteArrayOutputStream();

	try {
	    write(ostream);
	} catch (Exception e) {
	    e.printStackTrace();
	}

	// With hibyte 0 each byte becomes the char of the same value, 0 to 255.
	return ostream.toString(0);
    }

    /**
     * Static helper method for printing.
     * Write the string to the stream.
     *
     * @param ostream The OutputStream.
     * @param str The String to be written.
     */
    public static void print(OutputStream ostream, String str) {
	// OutputStream.write(int) keeps only the low eight bits, so a char above 255 is written as a
	// character reference &#N;. Failures are printed and swallowed, so callers never see an
	// exception from here.
	int    i;
	int    count = str.length();
    
	try {
	    for (i=0; i<count; i++) {
	        if (str.charAt(i) > 255)
		    print(ostream, "&#" + (int) str.charAt(i) + ";");
		else
		    ostream.write(str.charAt(i));
	    }
	} catch (Exception e) {
	    e.printStackTrace();
    	}
    }
}
