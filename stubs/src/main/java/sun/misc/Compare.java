/*
 * Stand-in for JDK 1.1's sun.misc.Compare, which JDK 17 lacks: the order that Sort.quicksort
 * sorts by.
 */
package sun.misc;

public interface Compare {
    /**
     * Negative if o1 comes before o2, positive if after, 0 if equal.
     */
    public int doCompare(Object o1, Object o2);
}
