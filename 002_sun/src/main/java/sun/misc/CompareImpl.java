/*
 * Orders entries by last access time, earliest first; it never returns 0.
 */
package sun.misc;

class CompareImpl implements Compare {
	public int doCompare(Object o1, Object o2) {
		URLContents p1 = (URLContents)o1;
		URLContents p2 = (URLContents)o2;
		if(p1.lastAccessTime() > p2.lastAccessTime()) return 1;
		else return -1;
	}
}
