/*
 * Counts the requests passed to update, and separately those whose method is exactly GET; update
 * and both getters synchronize on the instance.
 */
package sun.server.http;

class HttpPerformanceInfo {
    
    int totalRequests = 0;
    int getRequests = 0;
    
    synchronized int getTotalRequests() {
	return totalRequests;
    }
    
    synchronized int getGetRequests() {
	return getRequests;
    }
    
    void reset(HttpRequest req) {
	totalRequests = 0;
	getRequests = 0;
    }
    
    synchronized void update(HttpRequest req) {
	totalRequests++;
	if (req.getMethod().equals("GET"))
	    getRequests++;
    }
}
