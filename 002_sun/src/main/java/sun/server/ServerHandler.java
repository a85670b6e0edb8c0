package sun.server;

import java.io.IOException;
import java.net.Socket;

/**
 * Abstract server handler. This is a template for a particular
 * server thread. It is an abstract class that retrieves connections
 * from the server, using synchronized methods; the user just needs
 * to implement a synchronous handleConnection() method that actually
 * handles the socket connection.
 */

public abstract class ServerHandler implements Runnable {

  /**
   * Construct a new ServerHandler with specified Server.
   */
  protected ServerHandler(Server s) {
    server = s;
  }

  /**
   * Run the server handler. This just goes into a loop
   * retrieving sockets and passing them to handleConnection().
   * It exits when getConnection() returns null.
   */
  public void run() {
    for (;;) {
      Socket s = server.getConnection();
      // Null means the server retired this thread, so run() returns and the thread ends.
      if (s == null)
	break;
      try {
	// An IOException is logged, and the thread goes back for the next connection. Closing the
	// socket is left to handleConnection().
	handleConnection(s);
      } catch (IOException e) {
	e.printStackTrace();
      }
    }
  }

  /**
   * Handle a connection. Subclasses of ServerHandler implement this
   * method.
   * @param s the socket for a particular connection.
   */
  protected abstract void handleConnection(Socket s) throws IOException;

  // the server
  protected Server server;
}
