/*
 * Each handler thread loops without end, asking its Service for the next accepted socket and
 * passing that socket to handleConnection. A failure in either step is logged, the socket is
 * closed and the loop goes on.
 */
package sun.server;

import java.io.IOException;
import java.net.Socket;

import sun.server.log.Log;

/**
 * Abstract superclass of server protocol handlers.
 *
 * @see Service
 */
public abstract class ServiceHandler
    implements Runnable
{
    protected Service	service;


    protected ServiceHandler(Service service)
    {
	this.service = service;
    }

    /**
     * @exclude
     */
    public void run()
    {
        Socket conn = null;
        // Only Exception is caught, so an Error thrown inside getConnection, such as the
        // ThreadDeath from Thread.stop in notifyExit, leaves the loop and ends the thread.
        while (true) {
	    try {
		    conn = service.getConnection();
	    } catch (Exception e) {
		    Log.getErrorLog().write("ServiceHandler.run(): Service.getConnection(): "+ e);
		    if (conn != null) try {conn.close();} catch(Exception e2){}
		    continue;
	    }

	    try {
		    handleConnection(conn);
	    } catch (Exception e) {
		    Log.getErrorLog().write("ServiceHandler.run(): ServiceHandler.handleConnection(): "+ e);
		    if (conn != null) try {conn.close();} catch(Exception e2){}
	    }
	}

	/*
	** handleConnection() is responsible for the close() call.
	*/
    }

    /**
     * On a normal return, run does not close conn.
     */
    protected abstract void handleConnection(Socket conn)
	throws IOException;

}
