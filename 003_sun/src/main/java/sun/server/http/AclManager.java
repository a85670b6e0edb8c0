package sun.server.http;

/**
 * Manages the access control lists of an HTTP service; the service
 * makes one when ACLs are enabled.
 */
class AclManager {

    private HttpService service;

    /**
     * Keeps the service whose access control lists it manages.
     */
    AclManager(HttpService service) {
	this.service = service;
    }
}
