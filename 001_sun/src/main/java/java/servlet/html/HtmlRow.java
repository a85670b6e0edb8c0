package java.servlet.html;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Class to generate one row of an HTML table: a <b>tr</b> holding
 * <b>th</b> header and <b>td</b> data cells.
 *
 * @see java.servlet.html.HtmlTable
 */
public class HtmlRow extends HtmlContainer {

    /**
     * Constructor to build a row without attributes.
     */
    public HtmlRow() {
	// Every row wraps all its cells in one tr.
	wrap("tr");
    }

    /**
     * Constructor to build a row with attributes in its start tag.
     */
    public HtmlRow(String attributes) {
	// The attributes follow the tag name in the spec, as in "tr align=center".
	wrap("tr " + attributes);
    }

    public void addHeader(String text) {
	// A string cell becomes one HtmlText carrying th as its tag.
	add(text, "th");
    }

    public void addHeader(String text, String attributes) {
	add(text, "th " + attributes);
    }

    public void addHeader(HtmlElement element) {
	// An element takes no tags itself, so it gets a container of its own, wrapped in th.
	addCell(element, "th");
    }

    public void addHeader(HtmlElement element, String attributes) {
	addCell(element, "th " + attributes);
    }

    public void addData(String text) {
	add(text, "td");
    }

    public void addData(String text, String attributes) {
	add(text, "td " + attributes);
    }

    public void addData(HtmlElement element) {
	addCell(element, "td");
    }

    public void addData(HtmlElement element, String attributes) {
	addCell(element, "td " + attributes);
    }

    /**
     * Add one header per word of text, words delimited by separator.
     */
    public void addHeaders(String text, String separator) {
	// StringTokenizer treats every char of separator as a delimiter and skips empty tokens, so
	// repeated separators add no empty headers.
	for (StringTokenizer st = new StringTokenizer(text, separator);
		st.hasMoreTokens();) {
	    addHeader(st.nextToken());
	}
    }

    /**
     * Add one header per word of text, words delimited by spaces.
     */
    public void addHeaders(String text) {
	addHeaders(text, " ");
    }

    /**
     * Add one header per string of words, each with the attributes.
     */
    public void addHeaders(Vector words, String attributes) {
	// Every entry must be a String, or the cast throws ClassCastException; an empty string still
	// gets a header.
	for (int i = 0; i < words.size(); i++) {
	    addHeader((String)words.elementAt(i), attributes);
	}
    }

    public void addHeaders(Vector words) {
	for (int i = 0; i < words.size(); i++) {
	    addHeader((String)words.elementAt(i));
	}
    }

    /**
     * Add one data cell per word of text, words delimited by separator.
     */
    public void addDataElements(String text, String separator) {
	// Same tokenizing as addHeaders: repeated separators give no empty cells.
	for (StringTokenizer st = new StringTokenizer(text, separator);
		st.hasMoreTokens();) {
	    addData(st.nextToken());
	}
    }

    public void addDataElements(String text) {
	addDataElements(text, " ");
    }

    public void addDataElements(Vector words, String attributes) {
	for (int i = 0; i < words.size(); i++) {
	    addData((String)words.elementAt(i), attributes);
	}
    }

    public void addDataElements(Vector words) {
	for (int i = 0; i < words.size(); i++) {
	    addData((String)words.elementAt(i));
	}
    }

    /**
     * Append the cells of row to the cells of this row.
     */
    public void concat(HtmlRow row) {
	// The cells are shared, not copied: both rows then hold the same objects, and the tr tags of
	// row are not taken.
	for (int i = 0; i < row.elements.size(); i++) {
	    elements.addElement(row.elements.elementAt(i));
	}
    }

    /**
     * A container of its own per element, so the cell tags wrap only that element.
     */
    private void addCell(HtmlElement element, String tags) {
	HtmlContainer cell = new HtmlContainer();
	cell.add(element);
	cell.wrap(tags);
	add(cell);
    }
}
