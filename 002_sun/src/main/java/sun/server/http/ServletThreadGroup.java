package sun.server.http;

/**
 * checkAccess treats membership in this class as the mark of a servlet thread.
 */
class 
ServletThreadGroup extends ThreadGroup {

    /*
     * Make a thread group with that name.
     */
    ServletThreadGroup (String name) {
	super (name);

	// a thread in a servlet cannot raise its priority beyond this.
	setMaxPriority (Thread.NORM_PRIORITY + 1);
    }
}
