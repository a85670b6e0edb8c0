/*
 * Checks LRUCache's size bookkeeping and eviction with Value, a Cacheable of fixed size whose
 * replaceNotify counts its calls and agrees to eviction only when keep is false.
 */
package sun.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The size-bounded cache that keeps the file servlet's small files in memory.
 */
public class LRUCacheTest {
    static class Value implements Cacheable {
	int size;
	boolean keep;
	int asked;
	Object context;

	Value(int size, boolean keep) {
	    this.size = size;
	    this.keep = keep;
	}

	public int size() {
	    return size;
	}

	public boolean replaceNotify() {
	    asked++;
	    return !keep;
	}

	public Object getContext() {
	    return context;
	}

	public void setContext(Object context) {
	    this.context = context;
	}
    }

    @Test
    public void aValuePutAgainUnderItsKeyCountsOnce() {
	LRUCache cache = new LRUCache(20);
	cache.put("a.html", new Value(6, false));
	cache.put("a.html", new Value(6, false));
	// 14 is 20 minus a single 6: the second put replaces the first value rather than adding its
	// size again.
	assertEquals(14, cache.getAvailableSize());
    }

    @Test
    public void aFullCacheAsksEachValueOnceBeforeGivingUp() {
	LRUCache cache = new LRUCache(10);
	Value kept = new Value(6, true);
	cache.put("a.html", kept);
	try {
	    cache.put("b.html", new Value(6, false));
	    fail("no space was made");
	} catch (OutOfMemoryError e) {
	}
	// Making room for b.html asks the kept value once, and its refusal ends the attempt with
	// OutOfMemoryError.
	assertEquals(1, kept.asked);
    }
}
