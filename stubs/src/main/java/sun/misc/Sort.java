/*
 * Stand-in for JDK 1.1's sun.misc.Sort, which JDK 17 lacks: sorts an array in place in the order
 * of a Compare. It does not hand on to java.util.Arrays.sort, because the callers' Compare never
 * answers 0 and that sort may refuse such an order.
 */
package sun.misc;

public class Sort {

    public static void quicksort(Object arr[], Compare comp) {
	quicksort(arr, 0, arr.length - 1, comp);
    }

    private static void quicksort(Object arr[], int left, int right, Compare comp) {
	if (left >= right)
	    return;
	Object pivot = arr[right];
	int last = left;
	for (int i = left; i < right; i++) {
	    if (comp.doCompare(arr[i], pivot) < 0)
		swap(arr, last++, i);
	}
	swap(arr, last, right);
	quicksort(arr, left, last - 1, comp);
	quicksort(arr, last + 1, right, comp);
    }

    private static void swap(Object arr[], int i, int j) {
	Object tmp = arr[i];
	arr[i] = arr[j];
	arr[j] = tmp;
    }
}
