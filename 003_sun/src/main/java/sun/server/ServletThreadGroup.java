/*
 * Thread group that caps its threads' priority one above normal.
 */
package sun.server;

public class ServletThreadGroup extends ThreadGroup {
    ServletThreadGroup(String name) {
	super(name);
	// Threads in this group asking for more priority get this cap.
	setMaxPriority(Thread.NORM_PRIORITY + 1);
    }
}
