/*
 * Chooses cache entries to evict. It sorts all entries by last access time and returns the
 * available ones, oldest first, until enough bytes are counted.
 */
package sun.misc;

import java.util.Enumeration;
import java.util.Vector;

public class CacheReplacerImpl implements CacheReplacer {

	Compare compare = new CompareImpl();

	public Enumeration chooseReplacements(DiskCache cache, int numBytes) {
		int size = 0;
		Vector v = new Vector(30,30);
		URLContents[] elems = cache.entries();
		Sort.quicksort(elems,compare);

		/* only available entries are returned, least recently accessed first */
		for(int i = 0 ; i < elems.length; i++) 
		{
			if(elems[i].available()) v.addElement(elems[i]);

			debug("Element: " + elems[i].getURL().toString() 
				+ "latime: " + elems[i].lastAccessTime());
			// The total counts every visited entry, including unavailable ones. With lengths 100
			// and 200 and numBytes 250, the loop stops after the second entry.
			size += elems[i].getContentLength();
			if(size >= numBytes) break;
		}

		return v.elements();
	}

	private void debug(String s) {
	}

}
