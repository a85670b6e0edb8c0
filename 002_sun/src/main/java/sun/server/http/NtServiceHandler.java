package sun.server.http;

/*
 * This thread waits for a stop notification from the Jeeves
 * service and then shuts the server down.
 */

public class NtServiceHandler extends Thread
{
    HttpServer server = null;

    public NtServiceHandler (HttpServer server)
    {
        this.server = server;
    }

    public void run() 
    {
        // wait until the Jeeves service kills the Java server
        server.waitJeevesEvent ();
        // The log is flushed before shutdown so that the stop message is written out.
        server.eventLog.write("NT Service Handler: Woken up to stop the Service");
        server.eventLog.flush();
        server.shutdown ();
    }
}
