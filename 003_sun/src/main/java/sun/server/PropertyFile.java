package sun.server;

import java.io.File;
import java.io.IOException;

import sunw.server.util.ExProperties;

/**
 * One properties file of a service configuration: its properties and
 * whether they changed since they were read or saved.
 */
class PropertyFile {
    private File file;
    private ExProperties props = new ExProperties();
    private boolean changed;

    PropertyFile(File dir, String filename) {
	file = new File(dir, filename);
	try {
	    // A missing or unreadable file leaves the properties empty and is only reported.
	    props.load(file);
	} catch (IOException e) {
	    System.err.println("Cannot load properties from " + file + ": " + e);
	}
    }

    ExProperties getProperties() {
	return props;
    }

    /**
     * Nothing here notices edits, so callers must mark the change themselves.
     */
    void setChanged(boolean changed) {
	this.changed = changed;
    }

    boolean hasChanged() {
	return changed;
    }

    void save() throws IOException {
	props.save(file, null);
	// changed is cleared only after the save succeeds.
	changed = false;
    }
}
