/*
 * Keeps a doubly linked list of nodes taken from a pool. Callers hold the ListEntry that
 * insertHead or insertTail returns and pass it back to deleteListEntry, makeFirst or makeLast to
 * unlink or move it without a search, as LRUCache does with the node it stores in each value's
 * context. Every public method synchronizes on the list; count tracks the linked nodes, and each
 * node's deleted flag marks whether it is unlinked.
 */
package sun.server.util;

import java.util.Enumeration;
import java.util.Vector;

import sun.servlet.util.Pool;

/*

A simple doubly linked list with head and tail pointers, so that
arbitrary entries can be removed quickly. Entries are allocated
from a pool.

*/
public class List {
	private ListEntry head = null;
	private ListEntry tail = null;
	private int count = 0;
	private Pool entryPool;

	private void p(String s) {
		System.out.println(s);
	}
	public List() {
                this(20);
	}
	public List(int listSize) {
                count = 0;
                try {
                        // Nodes come from a pool created by class name; a failure is printed and
                        // leaves entryPool null.
                        entryPool = new Pool("sun.server.util.ListEntry", listSize);
                } catch (Exception ex) {
                        System.out.println(ex.getMessage());
                }
	}
	public synchronized Object firstElement() {
		if (head == null) {
			return null;
		} else {
			return head.element;
		}
	}
	public synchronized  Object lastElement() {
		if (tail == null)
			return null;
		else
			return tail.element;
	}
	public synchronized ListEntry insertHead(Object item) {
		ListEntry le = getNewListEntry();

                le.element = item;
		insertEntryAtHead(le);
		return le;
	}
	public synchronized  ListEntry insertTail(Object item) {
		ListEntry le = getNewListEntry();

                le.element = item;
		insertEntryAtTail(le);
		return le;
	}
	public synchronized  Object delete(Object item) {
		return deleteListEntry(findEntry(item));
	}
	/**
	 * A null or already unlinked node returns null, so deleting the same node twice leaves count
	 * unchanged. The node keeps its element and stale links.
	 */
	public synchronized  Object deleteListEntry(ListEntry le) {
		if ((le == null) || (le.deleted))
			return null;

		if (le.previous != null)
			le.previous.next = le.next;

		if (le.next != null)
			le.next.previous = le.previous;

		// head and tail are checked after the neighbours are relinked; removing the only node sets
		// both to null, because its next and previous are null.
		if (head.equals(le))
			head = le.next;

		if (tail.equals(le))
			tail = le.previous;
			
		le.deleted = true;
		count--;
		return le.element;
	}
	public synchronized  Object deleteHead() {
		return deleteListEntry(head);
	}
	public synchronized  Object deleteTail() {
		return  deleteListEntry(tail);
	}
	public synchronized  void deleteAll() {
		head = null;
		tail = null;
	}
	public synchronized  void makeFirst(ListEntry le) {
		Object val;
		val = deleteListEntry(le);

		if (val != null)
			insertEntryAtHead(le);
	}
	/**
	 * The node is reinserted only when deleteListEntry returns a non-null element, so a node
	 * already unlinked stays out.
	 */
	public synchronized  void makeLast(ListEntry le) {
		Object val;
		val = deleteListEntry(le);

		if (val != null)
			insertEntryAtTail(le);
	}
	/**
	 * Copies the elements from head to tail into a Vector, so the enumeration does not see later
	 * changes to the list.
	 */
	public synchronized  Enumeration elements() {
		Vector v = new Vector(count);
		ListEntry tmp = head;
		
		while(tmp != null) {
			v.addElement(tmp.element);
			tmp = tmp.next;
		}
		return v.elements();
	}

	public synchronized  int size() {
		return count;
	}
	/**
	 * Both insert helpers set every link of the node and clear deleted, so a node unlinked by
	 * deleteListEntry can be reinserted as it is.
	 */
	private void insertEntryAtHead(ListEntry le) {
		if (head == null) {
			tail = head = le;
			le.previous = null;
			le.next     = null;
		}
		else  {
			le.next = head;
			head.previous = le;
			le.previous = null;
			head = le;
		}
		count++;
		le.deleted = false;
	}

	private void insertEntryAtTail(ListEntry le) {
		if (tail == null) {
			tail = head = le;
			le.previous = null;
			le.next = null;
		}
		else {
			le.next = null;
			le.previous = tail;
			tail.next = le;
			tail = le;
		}
		count++;
		le.deleted = false;
	}

	/**
	 * Searches from the head by equals; the first match wins, so delete removes only the earliest
	 * of duplicate elements.
	 */
	private ListEntry findEntry(Object key) {
		ListEntry e = head;
		while (e != null) {
			if (e.element.equals(key))
				return e;
			e = e.next;
		}
		return null;
	}

        /**
         * Every field is reset, so a node from the pool brings no links or element along.
         */
        private ListEntry getNewListEntry() {
                ListEntry le = (ListEntry)entryPool.alloc();

                le.next = null;
                le.previous = null;
                le.deleted = false;
                le.element = null;
                return le;
        }

        private void returnListEntry(ListEntry le) {
                entryPool.free(le);
        }
}
