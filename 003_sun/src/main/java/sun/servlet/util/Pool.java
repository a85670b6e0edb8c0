package sun.servlet.util;

import java.util.Vector;

/**
 * A pool of objects of one class.  alloc takes a free object, or makes
 * a new one when none is free; free gives an object back, up to the
 * size of the pool.
 */
public class Pool {

    private Class cls;
    private int size;
    private Vector free;

    /**
     * Creates a pool of instances of the named class, which needs a
     * public no-argument constructor.
     */
    public Pool(String className, int size) throws ClassNotFoundException {
	this.cls = Class.forName(className);
	this.size = size;
	this.free = new Vector(size);
    }

    public synchronized Object alloc() {
	int n = free.size();
	if (n > 0) {
	    // The last object freed is the first handed out.
	    Object o = free.elementAt(n - 1);
	    free.removeElementAt(n - 1);
	    return o;
	}
	try {
	    return cls.newInstance();
	} catch (Exception e) {
	    // A class without a public no-argument constructor fails here at the first alloc, not when
	    // the pool is made; InternalError needs no throws clause.
	    throw new InternalError("Pool: cannot create " + cls.getName() + ": " + e);
	}
    }

    public synchronized void free(Object o) {
	// Beyond size, a freed object is not kept.
	if (free.size() < size)
	    free.addElement(o);
    }
}
