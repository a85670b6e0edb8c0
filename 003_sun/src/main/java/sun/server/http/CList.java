package sun.server.http;

/**
 * A node of a CountList: a key, its count and the links to the
 * nodes before and after it.
 */
class CList {
    Object key;
    int value;
    CList next = null;
    CList prev = null;

    CList(Object key) {
	this.key = key;
	// A new node stands for the key's first occurrence, so its count starts at 1.
	this.value = 1;
    }
}
