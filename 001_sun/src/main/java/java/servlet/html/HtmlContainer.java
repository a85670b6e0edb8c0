package java.servlet.html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * HtmlContainer holds a list of elements, written in the order added,
 * inside the tags it is wrapped with.
 *
 * @see java.servlet.html.HtmlElement
 */
public class HtmlContainer implements HtmlElement {

    Vector elements = new Vector();

    /**
     * Holds no text, only the tags of wrap, with their meaning in HtmlText.
     */
    HtmlText tags = new HtmlText();

    /**
     * Add an element.
     */
    public void add(HtmlElement element) {
	elements.addElement(element);
    }

    /**
     * Add a string of text without HTML tags.
     */
    public void add(String text) {
	elements.addElement(new HtmlText(text));
    }

    /**
     * Add a string of text inside HTML tags,
     * (separated by commas, i.e., "h1, strong".)
     */
    public void add(String text, String tags) {
	elements.addElement(new HtmlText(text, tags));
    }

    /**
     * Wrap HTML tags around all the elements,
     * (separated by commas, i.e., "h1, strong".)
     */
    public void wrap(String tags) {
	this.tags.wrap(tags);
    }

    public void write(OutputStream ostream) throws IOException {
	// Open tags come before the first element and close tags after the last, so a wrap encloses
	// the whole list.
	if (tags.openTags != null) {
	    HtmlText.print(ostream, tags.openTags.toString());
	}
	for (int i = 0; i < elements.size(); i++) {
	    ((HtmlElement)elements.elementAt(i)).write(ostream);
	}
	if (tags.closeTags != null) {
	    HtmlText.print(ostream, tags.closeTags.toString());
	}
    }

    public String toString() {
	ByteArrayOutputStream ostream = new ByteArrayOutputStream();

	// A failed write is only printed, and toString returns whatever was written before it.
	try {
	    write(ostream);
	} catch (Exception e) {
	    e.printStackTrace();
	}
	// toString(0) turns each byte into a char with a zero high byte, the reverse of print's one
	// byte per char.
	return ostream.toString(0);
    }
}
