package java.servlet.html;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Class to generate an HTML table.  
 *
 * <p>Warning: while this package is closely modeled after
 * the HTML element types, there has been no attempt to insure
 * correctness of the HTML generated from the classes in this
 * package.
 *
 * @see java.servlet.html.HtmlElement
 */
public class  HtmlTable implements HtmlElement {

    /**
     * base collects the finished rows inside the table tags; row is the row still being filled,
     * which is added to base only when another row starts or on output.
     */
    HtmlContainer base;
    HtmlRow row;
    boolean init = true;

    /**
     * Constructor to build a table element.
     */
    public HtmlTable() {
	base = new HtmlContainer();
	// Everything later added to base ends up inside the table tags.
	base.wrap("table");
    }

    /**
     * Constructor to build a table element with
     * attributes such as <i>border</i>, <i>width</i>, etc.
     *
     * @param attributes The attributes to include in the
     *			start tag.
     */

    public HtmlTable(String attributes) {
	base = new HtmlContainer();
	// The attributes follow the tag name after one space, giving an open tag such as "table
	// border=1".
	base.wrap("table " + attributes);
    }

    /** 
     * Start a new row with no attributes.
     *
     */
    public void newRow() {

	// The pending row is added to base before it is replaced, so rows appear in the order they
	// were started, each followed by a newline.
	if (row != null) {
	    base.add(row);
	    base.add("\n");
	}
	row = new HtmlRow();

    }

    /** 
     * Start a new row with specified attributes.
     *
     * @param attributes The attributes to include in the
     *			start tag.
     */
    public void newRow(String attributes) { 
	if (row != null) {
	    base.add(row);
	    base.add("\n");
	}
	row = new HtmlRow(attributes); 
    }

    /**
     * Add a table caption.
     *
     * @param caption The table caption text.
     */
    public void addCaption(String caption) {
        base.add("\n");
        base.add(caption, "caption");
        base.add("\n");
    }


    /** 
     * Add a set of table headers with attributes.
     *
     * @param text A string containing table header words delimited
     *     by <i>separator</i>.
     * @param separator - The string used to demarcate table headers.
     */
    public void addHeaders(String text, String separator) { 
	// All cell methods create a row without attributes if none is pending, so cells may be added
	// before any newRow call.
	if (row == null) { 
	    row = new HtmlRow();
	}
	row.addHeaders(text, separator); 
    }

    /**
     * Add a set of table headers without attributes.
     *
     * @param text A string containing table header words delimited by
     * spaces. */
    public void addHeaders(String text) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addHeaders(text);
    }

    /**
     * Add a set of data cell elements with attributes.
     *
     * @param text A string containing table data element words 
     * delimited by <i>separator</i>.
     * @param separator - The string used to demarcate table headers.
     */
    public void addDataElements(String text, String separator) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addDataElements(text, separator);
    }

    /**
     * Add a set of data cell elements without attributes.
     *
     * @param text A string containing table data element words 
     * delimited by spaces.
     */
    public void addDataElements(String text) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addDataElements(text);
    }


    /** 
     * Add a set of table headers with attributes.
     *
     * @param words A Vector of table header strings.  
     * @param attributes The attributes to add to the table headers.
     */
    public void addHeaders(Vector words, String attributes) { 
	if (row == null) { 
	    row = new HtmlRow();
	}
	row.addHeaders(words, attributes); 
    }

    /**
     * Add a set of table headers without attributes.
     *
     * @param words A Vector of table header strings.
     */ 
    public void addHeaders(Vector words) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addHeaders(words);
    }

    /**
     * Add a set of data cell elements with attributes.
     *
     * @param words A Vector of table data element strings.
     * @param attributes The attributes to add to the table headers.
     */
    public void addDataElements(Vector words, String attributes) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addDataElements(words, attributes);
    }

    /**
     * Add a set of data cell elements without attributes.
     *
     * @param words A Vector of table data element strings.
     */
    public void addDataElements(Vector words) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addDataElements(words);
    }

    /** 
     * Add a single Table header without attributes.
     *
     * @param text A table header string.
     */
    public void addHeader(String text) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addHeader(text);
    }

    /**
     * Add a table header element with attributes.
     *
     * @param text A table header string.
     * @param attributes The attributes to add to the table header.
     */
    public void addHeader(String text, String attributes) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addHeader(text, attributes);
    }

    /**
     * Add a table header. 
     *
     * @param element An HtmlElement containing the header content.
     */
    public void addHeader(HtmlElement element) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addHeader(element);
    }

    /**
     * Add a table header with attributes. 
     *
     * @param element An HtmlElement containing the header content.
     * @param attributes The attributes to add to the table header.
     */
    public void addHeader(HtmlElement element, 
		String  attributes) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addHeader(element, attributes);
    }

    /** 
     * Add a single data cell element without attributes.
     *
     * @param text The table data element text.
     */
    public void addData(String text) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addData(text);
    }

    /**
     * Add a single data cell element with attributes.
     *
     * @param text The table data element text.
     * @param attributes The attributes to add to the table data element.
     */

    public void addData(String text, String attributes) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addData(text, attributes);
    }

    /**
     * Add a single data cell element. 
     *
     * @param element An HtmlElement object.
     */
    public void addData(HtmlElement element) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addData(element);
    }

    /**
     * Add a single data cell element with attributes.
     *
     * @param element An HtmlElement object.
     * @param attributes The attributes to add to the table data element.
     */
    public void addData(HtmlElement element, String attributes) {
	if (row == null) {
	    row = new HtmlRow();
	}
	row.addData(element, attributes);
    }

    /** 
     * Concatenate the input row to an existing row.
     *
     * @param row An HtmlRow object to be concatenated 
     * to an existing HtmlRow object.
     */
    public void concat(HtmlRow row) {
	// This reassigns the parameter, not the field: a null argument becomes a new HtmlRow before it
	// is concatenated onto the pending row.
	if (row == null) {
	    row = new HtmlRow();
	}
	if (this.row == null) {
	    this.row = new HtmlRow();
	}
	this.row.concat(row);
    }

    /**
     * Add a row to the row set.
     *
     * @param row An HtmlRow object to be added to the row set.
     */
    public void addRow(HtmlRow row) {
	// The pending row is added before the supplied row. Clearing it afterwards makes the next cell
	// start a fresh row instead of extending one already in base.
	if (this.row != null) {
	    base.add(this.row);
	    base.add("\n");
	}
	base.add(row);
	base.add("\n");
	this.row = null;
    }

    /**
     * Wrap the row set with HTML tags.
     *
     * @param tags A string containing a list of HTML tags, delimited by 
     * commas.
     */
    public void wrap(String tags) {
	// The tags surround the whole table content held by base.
	base.wrap(tags);
    }

    /**
     * Send the HTML content of this object to the supplied stream.
     *
     * @param ostream An OutputStream object to write the HTML to.
     */
    public void write(OutputStream ostream) throws IOException {
	// The pending row is moved into base before output and then cleared, so a later write or
	// toString does not add it a second time.
	if (row != null) {
	    base.add(row);
	    base.add("\n");
	    row = null;
	}
	base.write(ostream);
    }

    /**
     * Return the HTML content of this object as a String.
     */
    public String toString() {
	// Same flush as in write; building the string changes base, so toString and write can be
	// called in either order.
	if (row != null) {
	    base.add(row);
	    base.add("\n");
	    row = null;
	}
	return base.toString();
    }

} // HtmlTable
