package sun.server.misc;

import java.util.Vector;

/**
 * Quick sort algorithms.
 *
 */

public class Sort {
    private static String _sccsID =
	"@(#)Sort.java\t1.5    96/06/12 SMI";

	/**
	 * Prevent instance creation
	 */
	private Sort() {
	}

	/**
	 * Sorts the specified array using the quick sort algorithm.
	 * @param a the Object array to sort
	 */	
    public static void quickSort(Object a[]) {
		// Sorts the whole array in place; an empty array gives a section from 0 to -1, which the
		// range check leaves untouched.
		quickSort(a, 0, a.length - 1);
    }

	/**
	 * Sorts the first n elements of the specified array using 
	 * the quick sort algorithm. 
	 * @param a the Object array to sort
	 * @param n the number of array elements to sort
	 */
    public static void quickSort(Object a[], int n) {
		// Only indices 0 through n-1 are sorted; n of 0 or 1 does nothing, and n above a.length
		// fails once an index runs past the end.
		quickSort(a, 0, n - 1);
    }

	/**
	 * Performs a quick sort on the specified section of
	 * the array.
	 * @param a the Object array to sort
	 * @param lo0 the first element in the section to sort
	 * @param hi0 the last element in the section to sort
	 */	
    private static void quickSort(Object a[], int lo0, int hi0) {
		// lo starts one before the section because the scan pre-increments it before the first
		// comparison.
		int lo = lo0 - 1;
		int hi = hi0;

		if (hi0 > lo0) {
	    	/*
	     	* Use the last element of the section as the partition element.
	    	*/
	    	Object partitionVal = a[hi0];

	    	while (true) {
				// The lo scan stops at a.length rather than hi0, so the partition value itself,
				// which compares equal, is what stops it inside the section.
				while (++lo < a.length && compare(a[lo], partitionVal) < 0)
			    	;
				// The hi scan starts at hi0, so its first candidate is hi0-1; the bound is 0, not
				// lo0, so a scan may pass below the section.
				while (--hi >= 0 && compare(a[hi], partitionVal) > 0)
			    	;

				// Once the scans meet or cross, everything left of lo is no greater than the
				// partition value and everything right of hi is no less.
				if (lo >= hi) {
					break;
				}
			    Object T = a[lo];
			    a[lo] = a[hi];
			    a[hi] = T;
	    	}

	    	// Swap pertition element with element a[lo]
	    	Object T = a[lo]; 
	    	// Puts the partition value at its final place lo, so the recursive calls below leave
	    	// it out.
	    	a[lo] = a[hi0]; 
	    	a[hi0] = T;

	    	// The two halves never include lo, so every call shrinks the section and the recursion
	    	// ends.
	    	quickSort(a, lo0, lo-1);
	    	quickSort(a, lo+1, hi0);
		}
    }

	/**
	 * Performs a quick sort on the specified section of the
	 * array of vectors inside key positions.
	 * @param a the Vector array to sort
	 * @param lo0 the first element in the section to sort
	 * @param hi0 the last element in the section to sort
	 * @param col the column that contains the key.
	 */
    private static void quickSort(Vector a[], int lo0, int hi0, int col) {
		int lo = lo0 - 1;
		int hi = hi0;

		if (hi0 > lo0) {
	    	/*
	     	* Use the last element of the section as the partition element.
	    	*/
	   	 	Vector partitionVal = a[hi0];

	    	while (true) {
				// Same partition as the Object version, with rows ordered by the key in column
				// col.
				while (++lo < a.length && compare(a[lo], partitionVal,col) < 0)
			    	;

				while (--hi >= 0 && compare(a[hi], partitionVal,col) > 0)
			    	;

				if (lo >= hi) {
					break;
				}
			    Vector T = a[lo];
			    a[lo] = a[hi];
			    a[hi] = T;
	    	}

	    	// Swap pertition element with element a[lo]
	    	Vector T = a[lo]; 
	    	a[lo] = a[hi0]; 
	    	a[hi0] = T;

	    	quickSort(a, lo0, lo-1,col);
	    	quickSort(a, lo+1, hi0,col);
		}
    }

	/**
	 * Compares the two vector elements in the key column col.
	 * @param o1 the first Vector to compare
	 * @param o2 the second Vector to compare
	 * @param col the column that contains the key data.
	 * @return a negative integer, zero, or a positive integer 
	 * depending on whether the key in the first object is 
	 * less than, equal to, or greater than the key in the 
	 * second object.
	 */
    private static int compare(Vector o1, Vector o2, int col) {
		// Each row must have at least col+1 elements, or elementAt throws.
		return compare(o1.elementAt(col),o2.elementAt(col));
    }

	/**
	 * Compares the two Objects.
	 * @param o1 the first Object to compare.
	 * @param o2 the second Object to compare.
	 * @return a negative integer, zero, or a positive integer 
	 * depending on whether the first object is less than,
	 * equal to, or greater than the second object.
	 */
    private static int compare(Object o1, Object o2) {
		int result = 0;
		// Both keys must share one supported type; mixed or unsupported types, and nulls, fall
		// through and compare equal.
		if ((o1 instanceof String) && (o2 instanceof String)) {
	    	result = ((String)o1).compareTo((String)o2);
		} else if ((o1 instanceof Integer) && (o2 instanceof Integer)) {
	    	int i1 = ((Integer)o1).intValue();
	    	int i2 = ((Integer)o2).intValue();
	    	result = (i1 > i2)? 1 : (i1 < i2)? -1 : 0;
		} else if ((o1 instanceof Long) && (o2 instanceof Long)) {
	    	long i1 = ((Long)o1).longValue();
	    	long i2 = ((Long)o2).longValue();
	    	result = (i1 > i2)? 1 : (i1 < i2)? -1 : 0;
		} else if ((o1 instanceof Float) && (o2 instanceof Float)) {
	    	float i1 = ((Float)o1).floatValue();
	    	float i2 = ((Float)o2).floatValue();
	    	// NaN is neither greater nor less than anything, so it compares equal to every value.
	    	result = (i1 > i2)? 1 : (i1 < i2)? -1 : 0;
		} else if ((o1 instanceof Double) && (o2 instanceof Double)) {
	    	double i1 = ((Double )o1).doubleValue();
	    	double i2 = ((Double )o2).doubleValue();
	    	result = (i1 > i2)? 1 : (i1 < i2)? -1 : 0;
		} else if ((o1 instanceof Character) && (o2 instanceof Character)) {
	    	char i1 = ((Character )o1).charValue();
	    	char i2 = ((Character )o2).charValue();
	    	result = (i1 > i2)? 1 : (i1 < i2)? -1 : 0;
		} else if ((o1 instanceof Sortable) && (o2 instanceof Sortable)) {
			Sortable s1 = (Sortable)o1;
			Sortable s2 = (Sortable)o2;
			// Only the first object's compareTo is consulted, so the order depends on its
			// implementation being consistent.
			result = s1.compareTo(s2);	
		} 
		return result;
    }

    /**
     * Returns the version of this class.
     */
    public String getClassVersion() {
		return _sccsID;
    }	
}
