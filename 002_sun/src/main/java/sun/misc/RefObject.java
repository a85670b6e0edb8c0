/*
 * Recreates CachedBytes of len bytes from the entry's file stream; any failure yields null.
 */
package sun.misc;

class RefObject extends Ref{
	CacheEntryImpl ce;
	int len;

	RefObject(CacheEntryImpl ce,int len) { 
		this.ce = ce; 
		this.len = len;
	}

	public Object reconstitute() {
		try {
			return new CachedBytes(ce.getFileStream(),len);
		} catch (Exception e) { return null; }
	}
}
