package sun.server.http;

import java.servlet.http.HttpServletRequest;

/**
 * update and the getters are synchronized so that counts from concurrent requests are not lost.
 */
class HttpPerformanceInfo { 
	
  int totalRequests;
  int getRequests;

	
  HttpPerformanceInfo() {
	totalRequests = 0;
	getRequests = 0;
  }


  /*
   * Returns the total number of requests received.
   */
  synchronized  int getTotalRequests() {
	return totalRequests;
  }


  /*
   * Returns the total number of GET requests received.
   */
  synchronized  int getGetRequests() {
	return getRequests;
  }
  

  void reset(HttpServletRequest req) {
	totalRequests = 0;
	getRequests = 0;
  }

  /*
   * Update the counters for this HTTP request.
   */
  synchronized void update(HttpServletRequest req) {
	// Increment total
	totalRequests++;

	// Increment get's
	if (req.getMethod().equals("GET")) {
		getRequests++;
	}
  }

}
