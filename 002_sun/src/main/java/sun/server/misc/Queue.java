package sun.server.misc;

/**
 * The Queue class represents a generic queue.
 *
 */
public class Queue {

    protected Object[] data;
    protected int tail;
    protected int head;

    // the current length of the queue
    protected int len;

    /**
     * Creates an empty Queue with the specified initial capacity.
     *
     * @param   initialCapacity   the number of elements the queue can hold.
     */
    public Queue(int initialCapacity) {
	data = new Object[initialCapacity];
    }

    /**
     * Adds the specified object to the queue. If the queue is full, then it
     * throws an exception.
     */
    public synchronized void add(Object item) throws QueueFullException {
	// Capacity is fixed; the queue never grows.
	if (len >= data.length) {
	    throw new QueueFullException();
	}
	data[tail] = item;
	// The index wraps around; for example, with capacity 4 a tail at 3 moves to 0.
	tail = (tail + 1) % data.length;
	len++;
    }

    /**
     * Removes the next item off the queue. Throws if empty.
     */
    public synchronized Object remove() throws QueueEmptyException {
	if (len <= 0) {
	    throw new QueueEmptyException();
	}
	Object obj = data[head];
	// The removed slot keeps its reference until it is overwritten.
	head = (head + 1) % data.length;
	len--;
	return obj;
    }

    /**
     * Returns true if this queue is empty.
     */
    public synchronized boolean empty() {
	return len > 0 ? false : true;
    }

    /**
     * Returns true if this queue is full.
     */
    public synchronized boolean full() {
	return len < data.length ? false : true;
    }
}
