/*
 * Drives FormServlet directly, with one object acting as both request and response. Checks that
 * GET query strings and POST bodies are decoded and echoed as an HTML page, that a GET without a
 * query gives an empty form, and that other methods throw IOException.
 */
package java.servlet.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.servlet.Servlet;
import java.servlet.ServletInputStream;
import java.servlet.ServletOutputStream;
import org.junit.Test;

public class FormServletTest {

	/** One request and its response, as the server hands them to a servlet. */
	static class Exchange implements HttpServletRequest, HttpServletResponse {
		String method, query, type;
		byte[] body = new byte[0];
		/**
		 * -1 is the value getContentLength reports for a request that gives no length; the POST
		 * case sets it.
		 */
		int length = -1;
		ByteArrayOutputStream out = new ByteArrayOutputStream();

		Exchange(String method, String query) { this.method = method; this.query = query; }

		public String getMethod() { return method; }
		public String getQueryString() { return query; }
		public int getContentLength() { return length; }
		public ServletInputStream getInputStream() {
			// Each call reads the body from its start.
			final ByteArrayInputStream in = new ByteArrayInputStream(body);
			return new ServletInputStream() { public int read() { return in.read(); } };
		}
		public ServletOutputStream getOutputStream() {
			// Everything the servlet writes is gathered in out, where serve reads it back.
			return new ServletOutputStream() { public void write(int b) { out.write(b); } };
		}
		public void setContentType(String type) { this.type = type; }
		/**
		 * These members answer null or do nothing, because the servlet's form handling is not
		 * driven through them.
		 */
		public String getRequestURI() { return null; }
		public String getRequestPath() { return null; }
		public String getPathInfo() { return null; }
		public String getPathTranslated() { return null; }
		public String getParameter(String name) { return null; }
		public String getHeader(String name) { return null; }
		public String getHeader(int i) { return null; }
		public String getHeaderName(int i) { return null; }
		public String getAuthType() { return null; }
		public String getRemoteUser() { return null; }
		public String getContentType() { return null; }
		public String getProtocol() { return "HTTP/1.0"; }
		public String getServerName() { return "127.0.0.1"; }
		public int getServerPort() { return 80; }
		public String getRemoteHost() { return "127.0.0.1"; }
		public String getRemoteAddr() { return "127.0.0.1"; }
		public void setContentLength(int len) { }
		public void setStatus(int code) { }
		public void setStatus(int code, String msg) { }
		public void setHeader(String name, String value) { }
		public void setDateHeader(String name, long date) { }
		public void sendError(int code) { }
		public void sendError(int code, String msg) { }
		public void sendRedirect(String location) { }
	}

	static String serve(Exchange ex) throws Exception {
		Servlet servlet = new FormServlet();
		// The same object is passed as request and response.
		servlet.service(ex, ex);
		// ISO-8859-1 maps each written byte to one char, so the page compares byte for byte.
		return ex.out.toString("ISO-8859-1");
	}

	@Test
	public void getAndPostEchoTheFields() throws Exception {
		// The repeated key x must give two lines in query order, and the plus sign in a+b must
		// decode to a space.
		Exchange get = new Exchange("GET", "x=1&x=2&n=a+b");
		String page = serve(get);
		assertEquals("text/html", get.type);
		assertTrue(page.startsWith("<HTML>\r\n<HEAD><TITLE>Form Reply</TITLE></HEAD>\r\n"));
		assertTrue(page.contains("key: x equals value: 1\r\n<P>\r\nkey: x equals value: 2"));
		assertTrue(page.contains("key: n equals value: a b"));

		Exchange post = new Exchange("POST", null);
		post.body = "q=%27%3Cb%3E&rest".getBytes("ISO-8859-1");
		// 12 covers exactly "q=%27%3Cb%3E", so "&rest" lies past the length. The expected
		// "</BODY>" right after q's line shows that it is not read.
		post.length = 12;
		// The decoded value '<b> must come back HTML-escaped.
		assertTrue(serve(post).contains("key: q equals value: &#39;&lt;b&gt;\r\n</BODY>"));
	}

	@Test
	public void getWithoutQueryAnswersAnEmptyFormAndOtherMethodsAreRefused() throws Exception {
		// A null query yields the page with no field lines between the heading and the closing
		// tags.
		assertTrue(serve(new Exchange("GET", null)).endsWith("<H1>Form Reply</H1>\r\n\r\n</BODY>\r\n</HTML>\r\n"));
		try {
			// PUT is neither GET nor POST, so service is expected to throw IOException.
			serve(new Exchange("PUT", "a=1"));
			fail();
		} catch (IOException expected) {
		}
	}
}
