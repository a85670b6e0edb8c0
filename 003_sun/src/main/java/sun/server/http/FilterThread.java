/*
 * Runs one servlet's service call on its own thread. init must be called before start, and any
 * exception thrown by service is logged to the HttpService.
 */
package sun.server.http;

import java.io.IOException;
import java.servlet.Servlet;

class FilterThread extends Thread{

  HttpService service;
  Servlet servlet;
  HttpServiceRequest req;
  HttpServiceResponse res;

  FilterThread(HttpService service){
	this.service = service;
  }

  void init(Servlet servlet,
			HttpServiceRequest req,
			HttpServiceResponse res) throws IOException{
	this.servlet = servlet;
	this.req = req;
	this.res = res;

  }

  public void run(){

	try{

	  servlet.service(req, res);

	} catch (Exception e) {
	  service.error("filter launched by filter manager " +
					"threw exception in service", e);
	}
  }

}
