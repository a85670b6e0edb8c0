/*
 * Enumerates a cache's keys or stored things by walking the bucket array from its last index down
 * to 0 and each chain from its head, skipping entries whose check() is null. hasMoreElements only
 * moves the cursor to the next live entry, while nextElement takes that entry and steps past it.
 */
package sun.server.misc;

import java.util.Enumeration;
import java.util.NoSuchElementException;

//
// A cache enumerator class.  This class should remain opaque 
// to the client. It will use the Enumerator interface.
//

class CacheEnumerator implements Enumeration {
    boolean keys;
    int index;
    CacheEntry table[];
    CacheEntry entry;

    CacheEnumerator(CacheEntry table[], boolean keys) {
	this.table = table;
	this.keys = keys;
	// Starting at table.length makes the first --index read the last bucket.
	this.index = table.length;
    }
    public boolean hasMoreElements() {
	while ((index >= 0)) {
	    while (entry != null) {
	        if (entry.check() != null) {
		    return true;
		}
		entry = entry.next;
	    }
	    while (--index >= 0) {
	        entry = table[index];
		if (entry != null) {
		    break;
		}
	    }
	}
	return false;
    }
    public Object nextElement() {
        while ((index >= 0)) {
	    if (entry == null) {
		while (--index >= 0) {
		    entry = table[index];
		    if (entry != null) {
			break;
		    }
		}
	    }
	    if (entry != null) {
	        CacheEntry e = entry;
		entry = e.next;
		if (e.check() != null) {
		    return keys ? e.key : e.check();
		}
	    }
	}

	throw new NoSuchElementException("CacheEnumerator");
    }
}
