package sun.server.http;

/**
 * The NT Service Handler. This thread will wait on the HttpService until
 * the NT server needs to stop.
 */

class NtServiceHandler extends Thread {

    HttpService service;

    /**
     * Creates a new NT service handler.
     * @param service the HttpService to deal with NT
     */
    public NtServiceHandler(HttpService service) {
	this.service = service;
    }

    /**
     * Wait for an event to stop the NT Service.
     */
    public void run() {

	// Blocks this thread until the service receives its stop event.
	service.waitJeevesEvent();
	service.eventLog.write("NT Service Handler: Awakened to stop "+
				   "the Service");
	// Flushed before shutdown so the stop message reaches the event log.
	service.eventLog.flush();
	service.shutdown();
    }
}
