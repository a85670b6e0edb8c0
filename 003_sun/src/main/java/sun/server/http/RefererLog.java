/*
 * Access log that records only where requests came from: each request with a Referer header
 * produces one line of the form referer -> path, with any query string cut from the path.
 */
package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

public class RefererLog extends HttpLog{
   public RefererLog() {
      super();
   }

   public RefererLog(OutputStream os) {
      super(os);
   }

   public synchronized void write(HttpRequest request, HttpResponse response) {
      // A level of zero or below turns this log off.
      if (level <= 0)
         return;
      try {
         String referer = request.getHeader("Referer");
         String uri = request.getRequestURI();
         int qmark = uri.indexOf("?");
         if (qmark != -1)
            uri = uri.substring(0, qmark);
         if (referer == null || uri == null)
            return;
         println(referer + " -> " + uri);
      } catch (IOException ex) {
         System.err.println("RefererLog.write() : " + ex);
      }
   }
}
