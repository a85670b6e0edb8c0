package sun.server.misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Properties;

/**
 * An extended Properties.
 *
 * Simple extensions to allow specialized loading and saving.
 */
public class ExProperties extends Properties {
    /**
     * Create an empty property list with no default property values.
     */
    public ExProperties() {
	super();
    }

    /**
     * Creates an empty property list with the specified defaults.
     */
    public ExProperties(Properties defaults) {
	super(defaults);
    }

    /**
     * Reads a property list (key and element pairs) from the given 
     * file name.
     *
     * @param      filename   the name of to the input file.
     * @exception  IOException  if an error occurred when reading from the
     *               input stream.
     */
    public void load(String filename) throws IOException {
	InputStream in = new BufferedInputStream(new FileInputStream(filename));
	load(in);
	// If load throws, the stream is not closed.
	in.close();
    }

    /**
     * Reads a property list (key and element pairs) from the input
     * stream in "header - property" format. All lines in this
     * stream, except the header lines, should be of the form:
     * <pre>
     * key=value
     * </pre>
     * Blank lines and lines starting with # are ignored.
     *
     * @param      in   the input stream.
     * @exception  IOException  if an error occurred when reading from the
     *               input stream.
     */
    public void load(InputStream in) throws IOException {
	loadFrom(in);
    }

    /**
     * Reads a property list (key and element pairs) from the given 
     * file.
     *
     * @param      file   the file to load the properties from
     * @exception  IOException  if an I/O error occurs.
     */
    public void load(File file) throws IOException {
	load(file.getPath());
    }

    /**
     * Calls the <code>Hashtable</code> method <code>put</code>. Provided for
     * parallelism with the <code>getProperty</code> method. Enforces use of
     * strings for property keys and values.
     *
     * @param key the key to be placed into this property list.
     * @param value the value corresponding to key.
     * @see #getProperty
     */
    public Object setProperty(String key, String value) {
	return put(key, value);
    }

    /**
     * Writes this property list (key and element pairs) to the given 
     * file, specified by name.
     *
     * @param      filename   the name of the output file.
     * @param      header     comment line to put in front of the outputs
     * @exception  IOException  if an I/O error occurs.
     */
    public void save(String filename, String header) throws IOException {
	// The existing file is copied to filename.bak first; copy failures are ignored and the save
	// goes ahead.
	saveBak(filename);
	OutputStream out = new BufferedOutputStream(new FileOutputStream(filename));
	save(out, header);
	out.close();
    }

    /**
     * Writes this property list (key and element pairs) to the output
     * stream in "header - property" format. 
     *
     * @param      out   the output stream.
     * @param      header     comment line to put in front of the outputs
     */
    public void save(OutputStream out, String header) {
	saveTo(out, header);
    }

    /**
     * Writes this property list (key and element pairs) to the given file.
     *
     * @param      file        the file to save the properties to
     * @param      header     comment line to put in front of the outputs
     * @exception  IOException  if an I/O error occurs.
     */
    public void save(File file, String header) throws IOException {
	save(file.getPath(), header);
    }

    /**
     * Searches for the property with the specified key in this 
     * property list. If the key is not found
     * in this property list, the default property list, and its
     * defaults, recursively, are then checked. The method returns the
     * default value argument if the property is not found.
     *
     * @param   key   the hashtable key.
     * @param   def   a default value.
     *
     * @return  the value in this property list with the specified key value.
     */
    public int getProperty(String key, int def) throws NumberFormatException {
	String val = getProperty(key);
	if (val != null) {
	    // A value that is not a number throws NumberFormatException rather than returning def.
	    return Integer.parseInt(val);
	} else {
	    return def;
	}
    }

    /**
     * Searches for the property with the specified key in this 
     * property list. If the key is not found
     * in this property list, the default property list, and its
     * defaults, recursively, are then checked. The method returns the
     * default value argument if the property is not found.
     *
     * @param   key   the hashtable key.
     * @param   def   a default value.
     *
     * @return  the value in this property list with the specified key value.
     */
    public long getProperty(String key, long def) throws NumberFormatException {
	String val = getProperty(key);
	if (val != null) {
	    return Long.parseLong(val);
	} else {
	    return def;
	}
    }

    /**
     * Searches for the property with the specified key in this 
     * property list. If the key is not found
     * in this property list, the default property list, and its
     * defaults, recursively, are then checked. The method returns the
     * default value argument if the property is not found.
     *
     * @param   key   the hashtable key.
     * @param   def   a default value.
     *
     * @return  the value in this property list with the specified key value.
     */
    public boolean getProperty(String key, boolean def) {
	String val = getProperty(key);
	if (val != null) {
	    // Only the exact text "true" gives true; any other value, "TRUE" included, gives false.
	    return val.equals("true");
	} else {
	    return def;
	}
    }

    /**
     * Calls the <code>put</code> method. Provided for parallelism with
     * the <code>getProperty</code> method. Enforces use of strings for
     * property keys and values.
     */
    public void setProperty(String key, int value) {
	put(key, String.valueOf(value));
    }

    /**
     * Calls the <code>put</code> method. Provided for parallelism with
     * the <code>getProperty</code> method. Enforces use of strings for
     * property keys and values.
     */
    public void setProperty(String key, long value) {
	put(key, String.valueOf(value));
    }

    /**
     * Calls the <code>put</code> method. Provided for parallelism with
     * the <code>getProperty</code> method. Enforces use of strings for
     * property keys and values.
     */
    public void setProperty(String key, boolean value) {
	put(key, value ? "true" : "false");
    }

    /*
     * Make a copy of the file before it is written to.
     */
    private void saveBak(String filename) {
	try {
	    File f = new File(filename);
	    if (f.exists()) {
		// The copy goes line by line, so line ends become the platform's and a last line without
		// one gains one.
		FileInputStream fis = new FileInputStream(filename);
		try {
		    DataInputStream dis = new DataInputStream(fis);
		    FileOutputStream fos = new FileOutputStream(filename + ".bak");
		    PrintStream output = new PrintStream(fos);
		    String line;
		    while ((line = dis.readLine()) != null) {
			output.println(line);
		    }
		    output.close();
		} finally {
		    fis.close();
		}
	    }
	} catch (IOException ioe) {
	}
    }
    /**
     * Loads the property list from the <code>InputStream</code>.
     */
    private void loadFrom(InputStream in) throws IOException {
	DataInputStream input = new DataInputStream(in);
	String line;
	while ((line = input.readLine()) != null) {
	    String key = null, value = null;
	    // Discard # comments and blank lines
	    if (line.startsWith("#") || line.equals("\n")
		|| line.equals("")) {
		continue;
	    }
	    else {

		// Trim the initial value
		line = line.trim();

		// Build value from one (or more) lines; an entry cut off
		// by the end of the input is dropped
		boolean complete = true;
		while (line.endsWith("\\")) {
		    String nextLine = input.readLine();
		    if (nextLine == null) {
			complete = false;
			break;
		    }
		    // The backslash is removed and the next line joined after trimming; for example,
		    // "a=b\" then "  c" gives "a=bc".
		    line = line.substring(0, line.length() - 1) + nextLine.trim();
		}
		if (!complete) {
		    continue;
		}
    
		// Splits at the first '=', so later '=' signs stay in the value; lines without '=' are
		// dropped.
		int ix = line.indexOf("=");
		if (ix != -1) {
		    key = line.substring(0, ix);
		    // Neither part is trimmed, so "a = b" stores key "a " and value " b".
		    value = line.substring(ix+1, line.length());
		}
		if ((key != null) && (value != null)) {
		    put(key, value);
		}
	    }
	}
    }

    /**
     * Writes the property list to the <code>OutputStream</code>.
     */
    private void saveTo(OutputStream out, String header) {
	PrintStream write = new PrintStream(out);
	// Only keys in this table are written, not inherited defaults, and the order is the table's.
	Enumeration propertyNames = keys();
	String key, value;
	if (header != null) {
	    write.println("# " + header);
	}
	while (propertyNames.hasMoreElements()) {
	    key = (String) propertyNames.nextElement();
	    // The cast fails if a value that is not a String was put in directly.
	    value = (String) get(key);
	    write.println(key + "=" + value);
	}
	// Extra new line for the text properties
	write.println();
    }
}
