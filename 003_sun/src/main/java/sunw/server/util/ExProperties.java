/*
 * Extends Properties with its own line-based text format: key=value lines split at the first '=',
 * '#' comment lines, and trailing-backslash continuations. It adds typed getters and setters that
 * store ints, longs and booleans as strings. Loading runs through loadFrom and getLine. Saving to
 * a path goes through backUpAndSave, which renames the old file to a .bak and uses it as a
 * template so comments and line order survive; stream saves use saveTo. merge, replace and delete
 * copy, overwrite or remove the keys named by another ExProperties.
 */
package sunw.server.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

public class ExProperties extends Properties {

    public ExProperties() {
	super();
    }

    public ExProperties(Properties defaults) {
	super(defaults);
    }

    public void load(String filepath) throws IOException {
	// open the file as an input stream
	IOException exception = null;
	// The stream is closed in finally even when parsing fails; a parse IOException is held and
	// rethrown only after the close.
	InputStream in = new BufferedInputStream(new FileInputStream(filepath));

	try {
	    load(in);
	} catch (IOException ex) {
	    exception = ex;
	} finally {
	    in.close();
	}

	if (exception != null) {
	    throw exception;
	}
    }

    /**
     * Overrides Properties.load, so any load on this object, even through a Properties reference,
     * uses loadFrom's format rather than the standard escapes.
     */
    public void load(InputStream in) throws IOException {
	loadFrom(in);
    }

    public void load(File file) throws IOException {
	load(file.getPath());
    }

    public void save(String filepath, String header) throws IOException {
	backUpAndSave(filepath, header);
    }

    public void save(OutputStream out, String header) {
	saveTo(out, header);
    }

    public void save(File file, String header) throws IOException {
	save(file.getPath(), header);
    }

    /**
     * Add key-value pairs in given ExProperty object to this object
     * Replace values for existing keys
     */
    public void merge(ExProperties merge) {
	// propertyNames also yields keys from the other object's defaults, and getProperty reads
	// through to them, so those defaults are copied in as plain entries.
	Enumeration keys = merge.propertyNames();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    put(key, merge.getProperty(key));
	}
    }

    /**
     * Replace values for keys found in given ExProperty object
     */
    public void replace(ExProperties replace) {
	Enumeration keys = replace.propertyNames();
	while (keys.hasMoreElements()) {
	    String key = (String)keys.nextElement();
	    // containsKey looks only at this table's own entries, so a key held only in this object's
	    // defaults is not replaced.
	    if (containsKey(key)) {
		put(key, replace.getProperty(key));
	    }
	}
    }

    /**
     * Remove keys found in given ExProperty object
     */
    public void delete(ExProperties delete) {
	Enumeration keys = delete.propertyNames();

	while (keys.hasMoreElements()) {
	    remove((String)keys.nextElement());
	}
    }

    public int getProperty(String key, int defaultvalue)
	throws NumberFormatException {

	int result = defaultvalue;
	String prop = getProperty(key);

	if (prop != null) {
	    // Values are not trimmed on load, so "port= 80" stores " 80" and parseInt throws
	    // NumberFormatException instead of returning the default.
	    result = Integer.parseInt(prop);
	}

	return result;
    }

    public long getProperty(String key, long defaultvalue)
	throws NumberFormatException {

	long result = defaultvalue;
	String prop = getProperty(key);

	if (prop != null) {
	    result = Long.parseLong(prop);
	}

	return result;
    }

    public boolean getProperty(String key, boolean defaultvalue) {
	boolean result = defaultvalue;
	String prop = getProperty(key);

	if (prop != null) {
	    // Only the exact string "true" gives true; "TRUE", "yes" or "1" give false, and a missing
	    // key gives the default.
	    if (prop.equals("true")) {
		result = true;
	    } else {
		result = false;
	    }
	}

	return result;
    }

    public Object setProperty(String key, String property) {
	return put(key, property);
    }

    public void setProperty(String key, int property) {
	put(key, String.valueOf(property));
    }

    public void setProperty(String key, long property) {
	put(key, String.valueOf(property));
    }

    public void setProperty(String key, boolean property) {
	put(key, (property ? "true" : "false"));
    }

    private void loadFrom(InputStream in) throws IOException {
	DataInputStream props = new DataInputStream(in);
	String line = null;
	String key = null;
	String val = null;
	int splitpoint;

	while ((line = getLine(props)) != null) {
	    key = null;
	    val = null;

	    if (! line.startsWith("#")) {
		// Lines with no '=' are ignored. Key and value keep their surrounding spaces, so "a = 1"
		// stores key "a " and value " 1".
		splitpoint = line.indexOf("=");
		if (splitpoint != -1) {
		    key = line.substring(0, splitpoint);
		    val = line.substring(splitpoint + 1, line.length());

		    if (key != null && val != null) {
			put(key, val);
		    }
		}
	    }
	}
    }

    private String getLine(DataInputStream in) throws IOException {
	String line = in.readLine();

	if (line == null) {
	    return line;
	}

	// Comments are returned as they are, so a trailing backslash on a comment does not pull in the
	// next line.
	if (line.startsWith("#")) {
	    return line;
	}

	while (line.endsWith("\\")) {
	    String append = in.readLine();
	    if (append == null) {
		break;
	    } else {
		// The backslash is dropped and the next line is trimmed before joining, so "a=1,\"
		// followed by "  2" yields "a=1,2".
		line = line.substring(0, line.length() - 1) + append.trim();
	    }
	}

	return line;
    }

    private void saveTo(OutputStream out, String header) {
	PrintStream propout = new PrintStream(out);
	String key, val;
	// keys() lists only this table's own entries, so defaults are not written. The output is a "#
	// header" line, one key=value line per entry, and a final blank line.
	Enumeration keys = keys();

	if (header != null) {
	    propout.println("# " + header);
	}

	while (keys.hasMoreElements()) {
	    key = (String)keys.nextElement();
	    val = (String)get(key);
	    propout.println(key + "=" + val);
	}
	propout.println();
    }

    private void backUpAndSave(String filepath, String header)
	throws IOException {

	File props = new File(filepath);
	File bak = new File(filepath + ".bak");
	IOException exception = null;

	// The existing file becomes the .bak template; a .bak left by an earlier save is deleted first
	// so the rename can take its name.
	if (props.exists()) {
	    bak.delete();
	    props.renameTo(bak);
	    bak = new File(filepath + ".bak");
	}

	// With no template file the entries are simply written in table order.
	if (! bak.exists()) {
	    OutputStream out = new BufferedOutputStream(
		new FileOutputStream(filepath));
	    saveTo(out, header);
	    out.close();
	    return;
	}

	DataInputStream in = new DataInputStream(
	    new BufferedInputStream(new FileInputStream(bak)));
	DataOutputStream out = new DataOutputStream(
	    new BufferedOutputStream(new FileOutputStream(filepath)));

	try {
	    // dup the properties
	    Hashtable saved = (Hashtable)clone();

	    if (header != null) {
		out.writeBytes("# " + header + "\n\n");
	    }

	    String eqs = "=";
	    int splitpoint;
	    String line = null;
	    String key = null;
	    String val = null;

	    // Template lines pass through getLine, so continued entries come out joined on one line.
	    // Comments, including headers from earlier saves, blanks and lines without '=' are copied.
	    // A still-present key gets its current value and a removed key is dropped. For template
	    // "a=1", "#c", "b=2" and current a=5, c=3, the output is "a=5", "#c", "c=3".
	    line = getLine(in);
	    while (line != null) {
		if (   line.equals("")
		    || line.equals("\n")
		    || line.startsWith("#")
		) {
		    // leave blanks and comments
		} else {
		    splitpoint = line.indexOf(eqs);
		    if (splitpoint != -1) {
			key = line.substring(0, splitpoint);
			val = line.substring(splitpoint + 1, line.length());

			if (key != null && val != null) {
			    if (containsKey(key)) {
				// write out updated value
				saved.remove(key);
				line = key + eqs + (String)get(key);
			    } else {
				// properties no longer present are dropped
				line = "";
			    }
			}
		    }
		}

		if (line != "") {
		    out.writeBytes(line + "\n");
		}

		line = getLine(in);

		out.flush();
	    }

	    // write out new properties
	    Enumeration keys = saved.keys();
	    String newval;
	    while (keys.hasMoreElements()) {
		key = (String)keys.nextElement();
		newval = (String)get(key);
		out.writeBytes(key + eqs + newval + "\n");
	    }
	} catch (IOException ex) {
	    exception = ex;
	} finally {
	    in.close();
	    out.close();
	}

	if (exception != null) {
	    throw exception;
	}
    }
}
