/*
 * Stand-in for JDK 1.1's sun.misc.Ref, which JDK 17 lacks: a softly held object that the
 * collector may clear; get() then rebuilds it through reconstitute().
 */
package sun.misc;

import java.lang.ref.SoftReference;

public abstract class Ref {
    private SoftReference thing;

    /**
     * Returns the object, rebuilding it with reconstitute() if it has been cleared.
     */
    public synchronized Object get() {
	Object t = check();
	if (t == null) {
	    t = reconstitute();
	    setThing(t);
	}
	return t;
    }

    /**
     * Rebuilds the object after the collector has cleared it; null if it cannot.
     */
    public abstract Object reconstitute();

    /**
     * Returns the object without rebuilding it: null once it has been cleared.
     */
    public synchronized Object check() {
	return (thing == null) ? null : thing.get();
    }

    public synchronized void setThing(Object obj) {
	thing = (obj == null) ? null : new SoftReference(obj);
    }
}
