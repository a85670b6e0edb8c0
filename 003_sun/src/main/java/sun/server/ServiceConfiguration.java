/*
 * Loads every file ending in ".properties" from one configuration directory and keeps two tables:
 * one from file name to its PropertyFile, and one from each property name to the file that
 * currently supplies it. The defaults file is loaded first, so a key that another file also sets
 * ends up mapped to that later file, and lookups by name see the override. Setters write into the
 * owning file's table, save the files they changed, then mark this Observable changed and hand the
 * new properties to observers such as ServiceLog.
 */
package sun.server;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Observable;

import sunw.server.util.ExProperties;

/**
 * Contains the properties of a Service
 *
 */
public class ServiceConfiguration
    extends Observable
		 implements FilenameFilter
{

    public static final String DEFAULT_PROPS = "systemDefaults.properties";
    public static final String SUFFIX = ".properties";

    private File configDir;


    public ServiceConfiguration(File configDir)
    {
	this.configDir = configDir;
	// The filter passed here is this object's accept method, so only names ending in SUFFIX are
	// listed.
	String[] files = configDir.list(this);

	// Two passes are needed because each later load overwrites propFileByPropName entries; loading
	// the defaults first lets any other file override a default key. The order among the other
	// files is whatever File.list returns, which is not guaranteed.
	for (int i = 0; i < files.length; i++){
	    // load system defaults first
	    if (files[i].equals(DEFAULT_PROPS))
		loadPropFile(configDir, files[i]);
	}

	for (int i = 0; i < files.length; i++) {
	    // load the rest
	    if (! files[i].equals(DEFAULT_PROPS))
		loadPropFile(configDir, files[i]);
	}
    }

    public String getProperty(String prop)
    {
	// Find the file
	PropertyFile propFile = (PropertyFile)propFileByPropName.get(prop);
	// A name that no loaded file declares gives null rather than an exception.
	if (propFile == null)
	    return null;
	else {
	    return propFile.getProperties().getProperty(prop);
	}
    }

    public ExProperties getProperties()
    {
	Enumeration names = propFileByPropName.keys();
	ExProperties retval = new ExProperties();

	String prop;

	while (names.hasMoreElements()) {
	    prop = (String)names.nextElement();

	    retval.put(prop,
		       getProperty(prop));
	}
	return retval;
    }
  /**
   *
   * @return the properties whose name begins with "prefix".  Will
   * return an empty set if none exist.
   */
    public ExProperties getMatchingProperties(String prefix)
    {
	// Matching is a plain startsWith, so the prefix "log.a" matches "log.a.level" and also
	// "log.ab.level".
	Enumeration names = propFileByPropName.keys();
	ExProperties retval = new ExProperties();

	String prop;

	while (names.hasMoreElements()) {
	    prop = (String)names.nextElement();

	    if (prop.startsWith(prefix) == true)
		retval.put(prop,
			   getProperty(prop));
	}
	return retval;
    }

    public void setProperty(String prop, String value)
	throws IOException
    {
	ExProperties props = new ExProperties();
	props.put(prop, value);
	setProperties(props);
    }

    public void setProperties(ExProperties props)
	throws IllegalArgumentException, IOException
    {
	// Every name must already be owned by some file. An unknown name throws
	// IllegalArgumentException after earlier names have been put into their tables, but before
	// anything is saved or observers are told.
	Enumeration names = props.propertyNames();

	String prop;
	PropertyFile propFile;

	while (names.hasMoreElements()) {
	    prop = (String) names.nextElement();

	    propFile  = (PropertyFile) propFileByPropName.get(prop);
	    if (propFile == null) {
		throw new IllegalArgumentException(prop);
	    }
	    else {
		// mark the propFile as changed
		propFile.getProperties().put(prop, props.getProperty(prop));
		propFile.setChanged(true);
	    }
	}
	// write out all changed files
	names = propFiles.keys();
	while (names.hasMoreElements()) {
	    prop = (String) names.nextElement();
	    propFile  = (PropertyFile) propFiles.get(prop);
	    if (propFile.hasChanged()) {
		propFile.save();
	    }
	}

	// Observable only delivers notifyObservers after setChanged; the argument is just the
	// properties passed in, not the whole configuration.
	setChanged();
	notifyObservers(props);

    }

    public String getGroupProperty(String group, String prop)
    {
	return getGroupProperties(group).getProperty(prop);
    }

    public ExProperties getGroupProperties(String group)
	throws IllegalArgumentException
    {
	// The group may be named with or without the suffix, so "server" and "server.properties" both
	// find "server.properties".
	if (group.endsWith(SUFFIX) == false)
	    group = group + SUFFIX;

	PropertyFile propFile  = (PropertyFile) propFiles.get(group);
	if (propFile == null)
	    throw new IllegalArgumentException("Cannot find property group " +
					       group);

	return propFile.getProperties();
    }


    public void setGroupProperty(String group, String prop, String value)
	throws IOException
    {
	ExProperties props = new ExProperties();
	props.put(prop, value);
	setGroupProperties(group, props);
    }

    /**
     * Unlike setProperties, this may add new names: each one is remapped to this group, so it now
     * shadows a value from any other file. If props is empty, this call sets no changed flag.
     */
    public void setGroupProperties(String group, ExProperties props)
	throws IllegalArgumentException, IOException
    {
	if (group.endsWith(SUFFIX) == false)
	    group = group + SUFFIX;

	PropertyFile propFile  = (PropertyFile) propFiles.get(group);
	if (propFile == null)
	    throw new IllegalArgumentException("Cannot find property group " +
					       group);

	Enumeration names = props.propertyNames();
	String prop;
	Hashtable fileProps = propFile.getProperties();

	while (names.hasMoreElements()) {
	    prop = (String) names.nextElement();

	    fileProps.put(prop, props.getProperty(prop));
	    propFileByPropName.put(prop, propFile);
	    propFile.setChanged(true);
	}
	if (propFile.hasChanged())
	    propFile.save();

	setChanged();
	notifyObservers(props);
    }

    public void replaceGroupProperties(String group, ExProperties props)
	throws IllegalArgumentException, IOException
    {
	if (group.endsWith(SUFFIX) == false)
	    group = group + SUFFIX;

	PropertyFile propFile  = (PropertyFile) propFiles.get(group);
	if (propFile == null)
	    throw new IllegalArgumentException("Cannot find property group " +
					       group);

	Enumeration names = props.propertyNames();
	String prop;
	Hashtable fileProps = propFile.getProperties();

	// drop the old contents of the group before filling it anew
	Hashtable old = (Hashtable) fileProps.clone();
	fileProps.clear();
	propFile.setChanged( true );
	while (names.hasMoreElements()) {
	    prop = (String) names.nextElement();
	    fileProps.put(prop, props.getProperty(prop));
	    propFileByPropName.put(prop, propFile);
	}
	// a key dropped from the group is found in the defaults again, or nowhere
	PropertyFile defaults = (PropertyFile) propFiles.get(DEFAULT_PROPS);
	names = old.keys();
	while (names.hasMoreElements()) {
	    prop = (String) names.nextElement();
	    // Only keys that still point at this group and are absent from the new contents are
	    // remapped. Example: the group held "a" and "b" and props holds only "a", so "b" goes back
	    // to the defaults file if that file defines it; otherwise getProperty("b") returns null.
	    if (propFileByPropName.get(prop) == propFile && fileProps.get(prop) == null) {
		if (defaults != null && defaults.getProperties().get(prop) != null)
		    propFileByPropName.put(prop, defaults);
		else
		    propFileByPropName.remove(prop);
	    }
	}
	// The save is unconditional because clearing the group is a change even when props is empty.
	propFile.save();

	setChanged();
	notifyObservers(props);
    }

    /**
     * The dir argument is ignored; only the suffix decides.
     */
    public boolean accept(File dir, String filename)
    {
	return filename.endsWith(SUFFIX);
    }

    private void loadPropFile(File configDir, String filename)
    {
	PropertyFile propFile = new PropertyFile(configDir, filename);

	// set up matches between properties and files
	propFiles.put(filename, propFile);
	ExProperties props = getGroupProperties(filename);
	Enumeration keys = props.propertyNames();
	while (keys.hasMoreElements()) {
	    String key = (String) keys.nextElement();
	    propFileByPropName.put(key, propFile);
	}
    }



    /**
     * Field initializers run before the constructor body, so both tables exist when loadPropFile
     * fills them. propFiles is keyed by file name including ".properties".
     */
    private Hashtable propFiles = new Hashtable();
    private Hashtable propFileByPropName = new Hashtable();

    private static void debug(String s)
    {
    }
}
