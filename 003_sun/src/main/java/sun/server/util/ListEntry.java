package sun.server.util;

/*

"ListEntry" class - one node of a List, holding an element and
links to the next and previous nodes.

*/
public class ListEntry {
        /**
         * Managed through List: next points toward the tail, previous toward the head.
         */
        Object element;
        ListEntry next;
        ListEntry previous;
        // is the element stored here valid?
        boolean deleted = false;
}
