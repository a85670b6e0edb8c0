package sun.server.misc;

/**
 * Represents the methods that need 
 * to be implemented on candidates
 * of sorting.
 *
 */
public interface Sortable {
	/**
	 * Must return a negative, zero or positive value for less, equal or greater; Sort calls it
	 * only when both objects are Sortable.
	 */
	public int compareTo(Object other);
}
