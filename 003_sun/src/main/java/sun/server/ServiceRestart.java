package sun.server;

/**
 * Restarts a named service. It first waits for a shutdown in progress, then pauses 5 seconds, then
 * calls ServerProcess.startService.
 */
class ServiceRestart implements Runnable {
    
    private Service service = null;
    private String serviceName = null;

    private final static boolean debugging = false;

    public ServiceRestart(Service service, String serviceName) { 
	
	this.service = service;
	this.serviceName = serviceName;

    }

    public void run() {

	// If the service is shutting down, wait on the first thread
	// of the service's thread group.
		
	if (service.inShutdown()) {
	    ThreadGroup group = ServerProcess.getThreadGroup(serviceName);
	    
	    if (group != null) {

		Thread[] mThreads = new Thread [group.activeCount()];
		int count = group.enumerate(mThreads);

		// Await on the first thread in the thread group, if one is left.
		if (count > 0) {
		    try {
			// Only the first thread is joined, so other threads in the group may still be running
			// when the restart begins.
			mThreads[0].join();
		    } catch (InterruptedException e) {}
		}
	    }
	}   
	
	// Sleep for a while before restarting.
	try {
	    // Interrupts are swallowed in both waits, so the restart still takes place.
	    Thread.currentThread().sleep(5000); // Snooze for 5 seconds
	} catch (InterruptedException e) {}

	// Now invoke the start service routine.
	try {
	    ServerProcess.startService(serviceName);
	} catch (Exception e) {
	    System.err.println("Cannot restart service " + serviceName + 
			       ": " + e);
	    e.printStackTrace();
	}
    }

    private static final void debug(String msg) { 
	if (ServiceRestart.debugging) {
	    System.out.println(msg);
	}
    }
}
