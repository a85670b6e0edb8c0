package sun.server.http;

/**
 * Internal class used to maintain a per name counter.
 */
class CountList {
    /**
     * Doubly linked list. update keeps nodes ordered by value, largest first, with head holding
     * the highest count.
     */
    CList head = null;
    CList tail = null;

    /**
     * Add given object to list of values.
     * Add new node at end of list.
     *
     * @param obj Object to be added to list.
     */
    public void add(Object obj) {
      // Duplicates are not checked; update only ever touches the first node with an equal key.
      CList nl = new CList(obj);
      if (head == null) {
	head = nl;
	tail = nl;
      } else {
	tail.next = nl;
	nl.prev = tail;
	tail = nl;
      }
    }

    /**
     * Searches list to find if a given node with object
     * specified by arg exists in list.
     *
     * @param obj Object to search for.
     * @return <code>true</code> if given node found.
     *         <code>false</code> if not found.
     */
    public boolean find(Object obj) {
      CList tmp = head;
      while (tmp != null) {
	if (tmp.key.equals(obj)) {
	  return true;
	}
	tmp = tmp.next;
      }
      return false;
    }

    /**
     * Increment value associated with node key by 1, if node exists.
     *
     * @param obj Value to search for and increment.
     */
    public void update(Object obj) {
	CList tmp;
	CList oldprev;
	CList oldnext;
	CList newprev;
	CList newnext;
	CList locate;

	locate = head;
	while (locate != null) {
	    if (locate.key.equals(obj)) {
		locate.value++;
	    } else {
		locate = locate.next;
		continue;
	    }
	    /*
	     * Reorder the list.  Only one value changed, so only
	     * one reordering is necessary.
	     */
	    if (locate == head) return;

	    /*
	     * Save the locate nodes prev and next in case
	     * move is needed.
	     */
	    oldprev = locate.prev;
	    oldnext = locate.next;
	    newprev = null;
	    newnext = null;

	    /*
	     * Walk back towards head while the previous node
	     * has a smaller value.
	     */
	    tmp = locate.prev;
	    while ((tmp != head) &&
		   (locate.value > tmp.value)) {
		tmp = tmp.prev;
	    }
	    if (tmp == head) {
		// Every earlier node had a smaller value, so locate becomes the new head; its prev is
		// cleared below, since newprev stays null.
		if (locate.value > tmp.value) {
		    /*
		     * locate is linked in front of head.
		     */
		    head.prev = locate;
		    locate.next = head;
		    head = locate;
		} else {
		    newprev = tmp;
		    newnext = tmp.next;
		}
	    } else {
		newprev = tmp;
		newnext = tmp.next;
	    }
	    // The node already sits right after its insertion point, so the links stay as they are.
	    if (newnext == locate) return;
	    /* fix up the links in prev node and next node
	     * that are immediate neighbors.
	     */
	    if (oldprev != null) {
		oldprev.next = oldnext;
	    }
	    if (oldnext != null) {
		oldnext.prev = oldprev;
	    } else {
		// The moved node was the tail, so its old predecessor becomes the tail.
		tail = oldprev;
	    }
	    locate.prev = newprev;
	    if (newprev != null) {
		newprev.next = locate;
		locate.next = newnext;
	    }
	    if (newnext != null) {
		newnext.prev = locate;
	    }
	    return;
	} // while
    } // update
} // CountList
