/*
 * Routes a request's output through a filter servlet chosen by file extension. setUpChain looks
 * the extension up in filterProps, loads the named servlet and hands it to launchServlet. That
 * method points the original response's raw output into a pipe, builds a FILTER request copy that
 * reads from the other end of the pipe, and builds a response copy that writes to the stream the
 * original response used. A FilterThread then runs the filter servlet on the copies while the
 * original response keeps writing into the pipe.
 */
package sun.server.http;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.servlet.Servlet;
import java.servlet.ServletException;
import java.util.Enumeration;
import java.util.Hashtable;

import sunw.server.util.ExProperties;

class FilterManager {

  private HttpService service;
  ExProperties filterProps;

  Servlet fileServlet;
  FilterThread thread;


  FilterManager(HttpService service,
  				ExProperties filterProps) {

  	this.service = service;
	this.filterProps = filterProps;

  }

  boolean setUpChain(HttpServiceRequest req, HttpServiceResponse res, String fileExt)
  {

  	if(fileExt == null)
	  return false;
  	// A missing mapping means no filter applies, so false is returned and no chain is set up.
  	String filterListName = (String)filterProps.get(fileExt);

	if(filterListName == null)
	  return false;
	Servlet filterServlet = (service.getServletInfo()).getAndLoadServlet(filterListName);
	try{
	  launchServlet(filterServlet, req, res);
	  return true;
	}catch(Exception e){
	  // Failures to launch are logged and reported as false rather than thrown.
	  service.error("filter manager failed to launch servlet: " + filterListName, e);
	}
	return false;
  }

  private void launchServlet(Servlet s,
							 HttpServiceRequest req,
							 HttpServiceResponse res) throws IOException, ServletException{
	req.setKeepAlive(false);
	res.setKeepAlive(false);

	// Bytes the original response writes into reqout come out of rawIn, which becomes the filter
	// request's raw input.
	PipedInputStream rawIn = new PipedInputStream();
	PipedOutputStream reqout = new PipedOutputStream(rawIn);

	HttpServiceRequest req_cpy = new HttpServiceRequest();
	req_cpy.init(req.getConnection());
	req_cpy.setKeepAlive(false);
	req_cpy.setMethod("FILTER");
	HttpInputStream reqin = (HttpInputStream)req_cpy.getInputStream();

	reqin.next();
	req_cpy.setRawInputStream(rawIn);

	// The filter sees the original response's headers as its own request headers.
	req_cpy.setHeaders(res.getHeaders());
	req_cpy.setParameters(getParameters(req));

	HttpServiceResponse res_cpy = new HttpServiceResponse(res.getHandler());
	res_cpy.init(res.getHandler());
	res_cpy.next();
	res_cpy.setRawOutputStream(res.getRawOutputStream());
	res_cpy.setProtocol(req.getProtocol());

	res.setRawOutputStream(reqout);

	try{
	  // Only the latest FilterThread is kept in this field. Errors while starting are only logged,
	  // so setUpChain still returns true.
	  thread = new FilterThread(service);
	  thread.init(s, req_cpy, res_cpy);
	  thread.start();
	  (res.getHandler()).setFilterThread(thread);
	}catch(Exception e){
	  service.error("filter manager failed to start filterThread", e);
	}
  }

  /**
   * Builds a table that maps each parameter name to the single value getParameter returns for it.
   */
  private Hashtable getParameters(HttpServiceRequest req){


	Hashtable ht = new Hashtable();
	Enumeration e = req.getParameterNames();
	while(e.hasMoreElements()){
	  Object o = e.nextElement();
	  ht.put(o, req.getParameter((String)o));
	}

	return ht;
  }

}
