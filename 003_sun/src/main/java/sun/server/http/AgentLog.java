/*
 * Logs the User-Agent header of each request that carries one, as one line, when level is above
 * zero. Write errors are reported on standard error instead of being thrown.
 */
package sun.server.http;

import java.io.IOException;
import java.io.OutputStream;

import sun.servlet.http.HttpRequest;
import sun.servlet.http.HttpResponse;

/**
 * The agent log: writes the User-Agent header of each request that has one.
 */
public class AgentLog extends HttpLog {
   public AgentLog() {
      super();
   }

   public AgentLog(OutputStream os) {
      super(os);
   }

   public synchronized void write(HttpRequest request, HttpResponse response) {
      if (level <= 0)
         return;
      try {
         String agent = request.getHeader("User-Agent");
         if (agent == null)
            return;
         println(agent);
      } catch (IOException ex) {
         System.err.println("AgentLog.write() : " + ex);
      }
   }
}
