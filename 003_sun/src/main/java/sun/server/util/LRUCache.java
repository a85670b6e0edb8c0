package sun.server.util;

import java.util.Hashtable;

/**
 * A Hashtable of Cacheable values bounded by total size, not entry count. The head of lruList is
 * the least recently used key.
 */
public class LRUCache extends Hashtable {
	private int maxSize;
	private int currentSize;
	private List lruList;

	public LRUCache(int initialCapacity, float loadFactor, int maxSize) {
        super(initialCapacity, loadFactor);
        init(maxSize, initialCapacity);
	}

	public LRUCache(int initialCapacity, int maxSize) {
        super(initialCapacity, 0.75f);
        init(maxSize, initialCapacity);
	}

	public LRUCache(int maxSize) {
        init(maxSize, 100);
	}

	public synchronized Object put(Object key, Cacheable value) {
		// A value already kept under the key gives back its size and its list node first.
		Object old = remove(key);

		// remember number of elements we have - to ensure that we
		// don't loop infinitely when looking for a place to put

		int   numAttempts = lruList.size();
		// Eviction tries at most as many keys as the list held on entry. With 3 entries that all
		// refuse replaceNotify, the third refusal throws.
		Object   lruItem = null;
		Cacheable  lruValue = null;

		// A value larger than maxSize is refused even when the cache is empty.
		if (value.size() > maxSize)
			throw new OutOfMemoryError("Object too big for cache");

		// if there is no space then get rid of LEAST 
		// recently used item.

		while (getAvailableSize() < value.size()) {

			// get the least recently used item from Cache
			lruItem = lruList.firstElement();

			// get the corresponding X from the Hashtable
			lruValue = (Cacheable)super.get(lruItem);

			// and ask it if it is OK to remove it
			if (lruValue.replaceNotify()) {
				// yes it is - so remove from cache list
				this.remove(lruItem);
			}
			else {
				// asked to keep it
				// let someone else be replaced
				lruList.makeLast( (ListEntry)lruValue.getContext());
			}

			if (--numAttempts == 0)
				throw new OutOfMemoryError("Cannot make space for new object");
		}

		// increment currentSize by size of new obj
		currentSize += value.size();
		// The list node is kept as the value's context, so get and remove can move or unlink it
		// without a search.
		value.setContext(lruList.insertTail(key));
		super.put(key, value);
		return old;
	}

	// Make sure only cacheable objects are put

	public synchronized Object put(Object key, Object value) {
                // Only a value typed as Cacheable reaches the storing overload; this one refuses
                // everything.
                throw new IllegalArgumentException("Only Cacheable objects allowed");
	}

	public synchronized Object get(Object key) {
		Cacheable value = (Cacheable)super.get(key);

		if (value != null) // make this most recently used
			lruList.makeLast( (ListEntry)value.getContext());

		return value;
	}

	public synchronized Object remove(Object key) {
		Cacheable value = (Cacheable)super.remove(key);

		if (value != null) {
			lruList.deleteListEntry( (ListEntry)value.getContext());
			currentSize -= value.size();
		}

		return value;
	}

	public int getAvailableSize() {
		return maxSize - currentSize;
	}

	public int getTotalSize() {
		return maxSize;
	}

	private void init(int tSize, int iSize) {
		maxSize = tSize;
		currentSize = 0;
		lruList = new List(iSize);
	}
}
