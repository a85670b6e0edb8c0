package sun.server.misc;

import java.util.Dictionary;
import java.util.Enumeration;

import sun.misc.Ref;

/**
 * A Cache. A cache is a Dictionary that only remembers the
 * most recently used item for each key. Items
 * in the table are accessed by key.
 * Any non-null object can be used as a key or a element. 
 *
 */
public
class Cache extends Dictionary {
    /**
     * The cache table data.
     */
    private CacheEntry table[];

    /**
     * The total number of entries in the hash table.
     */
    private int count;

    /**
     * Rehashes the table when count exceeds this threshold.
     */
    private int threshold;

    /**
     * The load factor for the hashtable.
     */
    private float loadFactor;

    // Shared constructor code.
    private void init(int initialCapacity, float loadFactor) {
	// Both values must be positive, otherwise rehashing and the threshold would not work.
	if ((initialCapacity <= 0) || (loadFactor <= 0.0)) {
	    throw new IllegalArgumentException();
	}
	this.loadFactor = loadFactor;
	table = new CacheEntry[initialCapacity];
	// For example, capacity 101 with load factor 0.75 gives threshold 75.
	threshold = (int)(initialCapacity * loadFactor);
    }

    /**
     * Constructs a new, empty cache with the specified initial 
     * capacity the specified load factor.
     * @param   initialCapacity an integer.
     * @param   loadFactor      a floating-point number.
     * @exception IllegalArgumentException if the initial capacity is not
     *              positive, or if the load factor is nonpositive.
     */
    public Cache(int initialCapacity, float loadFactor) {
        init(initialCapacity, loadFactor);
    }

    /**
     * Constructs a new, empty cache with the specified initial 
     * capacity and default load factor.
     * @param   initialCapacity the initial capacity of the cache.
     * @exception IllegalArgumentException if the initial capacity is not
     *              positive.
     */
    public Cache(int initialCapacity) {
	init(initialCapacity, 0.75f);
    }

    /**
     * Constructs a new, empty cache with a default capacity and load factor.
     */
    public Cache() {
	try {
	    init(101, 0.75f);
	} catch (IllegalArgumentException e) {
	    // The default arguments are valid, so this is reached only if init's checks change.
	    throw new Error("panic");
	}
    }

    /**
     * Returns the number of items in this cache.
     * @return  the number of items in this cache.
     */
    public int size() {
	// The count may include entries whose referent has been cleared until a rehash drops them.
	return count;
    }

    /**
     * Tests if this cache maps no keys to elements.
     * @return  <code>true</code> if this cache maps no keys to
     *          elements; <code>false</code> otherwise.
     */
    public boolean isEmpty() {
	return count == 0;
    }

    /**
     * Returns an enumeration of the cache's keys.
     * @return  an enumeration of the keys in this cache.
     * @see     Enumeration
     * @see     Cache#elements()
     * @see     Ref
     */
    public synchronized Enumeration keys() {
	return new CacheEnumerator(table, true);
    }

    /**
     * Returns an enumeration of the elements in this cache.
     * Use the Enumeration methods on the returned object to fetch the elements
     * sequentially.
     *
     * @return  an enumeration of the elements in this cache.
     * @see     java.util.Enumeration
     * @see     Cache#keys()
     * @see     Ref
     */
    public synchronized Enumeration elements() {
	return new CacheEnumerator(table, false);
    }

    /**
     * Looks up an item in the cache.
     * @param   key   a key in the cache.
     * @return  the element for the key, or null if the key 
     *          is not defined in the cache.
     * @exception NullPointerException  if the key is <code>null</code>.
     * @see     Cache#put(Object, Object)
     */
    public synchronized Object get(Object key) {
        CacheEntry tab[] = table;
	int hash = key.hashCode();
	// Clearing the sign bit keeps the index non-negative for negative hash codes.
	int index = (hash & 0x7FFFFFFF) % tab.length;
	for (CacheEntry e = tab[index] ; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
	        // May return null if the referent has been cleared, just as for a missing key.
	        return e.check();
	    }
	}
	return null;
    }

    /**
     * Rehashes the contents of the hashtable into a hashtable with a
     * larger capacity.  This method is called automatically when the
     * number of keys in the hashtable exceeds this hashtable's capacity
     * and load factor.
     */
    protected void rehash() {
	int oldCapacity = table.length;
	CacheEntry oldMap[] = table;

	// For example, 101 grows to 203; an odd size spreads hash codes more evenly.
	int newCapacity = oldCapacity * 2 + 1;
	CacheEntry newMap[] = new CacheEntry[newCapacity];

	threshold = (int)(newCapacity * loadFactor);
	table = newMap;

	// Entries whose referent is cleared are dropped here, and only here is count reduced for them.
	for (int i = oldCapacity ; i-- > 0 ;) {
	    for (CacheEntry old = oldMap[i] ; old != null ; ) {
	        CacheEntry e = old;
		old = old.next;
		if (e.check() == null) {
		    count--;
		} else {
		    int index = (e.hash & 0x7FFFFFFF) % newCapacity;
		    e.next = newMap[index];
		    newMap[index] = e;
		}
	    }
	}
    }

    /**
     * Maps the specified <code>key</code> to the specified 
     * <code>element</code> in this cache.  Neither the key nor the 
     * element can be <code>null</code>.
     * <p>
     * The value can be retrieved by calling the <code>get</code> method 
     * with a key that is equal to the original key.
     *
     * @param      key     the cache key.
     * @param      element   the element.
     * @return     the previous element of the specified key in this cache,
     *             or <code>null</code> if it did not have one.
     * @exception  NullPointerException  if the key or element is 
     *               <code>null</code>.
     * @see     Cache#get(Object)
     */
    public synchronized Object put(Object key, Object element) {
	// A null key also fails, at key.hashCode().
	if (element == null) {
	    throw new NullPointerException();
	}

	// Makes sure the key is not already in the cache.
        CacheEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	CacheEntry e = null, empty = null;
	for (e = tab[index] ; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		Object old = e.check();
		e.setThing(element);
		return old;
	    }
	    // Remembers a cleared entry in this bucket so it can be reused rather than a new entry
	    // added.
	    if (e.check() == null) {
		empty = e;
	    }
	}

	if (count >= threshold) {
	    // Rehash the table if count exceeds threshold
	    rehash();
	    // Retries on the bigger table, which rebuilds the index and the reusable entry.
	    return put(key, element);
	}
		    
	// Creates the new entry.
	if (empty != null) {
	    // Reusing a cleared entry keeps count unchanged, because it was already counted.
	    e = empty;
	} else {
	    e = new CacheEntry();
	    e.next = tab[index];
	    tab[index] = e;
	    count++;
	}
	e.hash = hash;
	e.key = key;
	e.setThing(element);

	return null;
    }

    /**
     * Removes the key (and its corresponding value) from this 
     * cache. This method does nothing if the key is not in the cache.
     * @param   key   the key that needs to be removed.
     * @return  the value to which the key had been mapped in this cache,
     *          or null if the key did not have a mapping.
     */
    public synchronized Object remove(Object key) {
        CacheEntry tab[] = table;
	int hash = key.hashCode();
	int index = (hash & 0x7FFFFFFF) % tab.length;
	for (CacheEntry e = tab[index], prev = null ; e != null ; e = e.next) {
	    if ((e.hash == hash) && e.key.equals(key)) {
		if (prev != null) {
		    prev.next = e.next;
		} else {
		    tab[index] = e.next;
		}
		// Count falls even if the referent had been cleared, so the return value can be null for a
		// key that was present.
		count--;
		return e.check();
	    }
	    prev = e;
	}
	return null;
    }

    /**
     * Clears this cache so that it contains no keys.
     */
    public synchronized void clear() {
	CacheEntry tab[] = table;
	// The table keeps its current size; only the entries are dropped.
	int index = tab.length;
	while (--index >= 0)
	    tab[index] = null;
	count = 0;
    }
}
