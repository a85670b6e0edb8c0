package sun.server;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The accept loop of Server.run(), in a child JVM whose server sockets come from a factory. */
public class ServerTest {

    static int failedAccepts;

    /** A server socket whose accept() always fails, as when the process has no file descriptors left. */
    static class FailingAccept extends SocketImpl {
	protected void create(boolean stream) { }
	protected void connect(String host, int port) { }
	protected void connect(InetAddress address, int port) { }
	protected void connect(SocketAddress address, int timeout) { }
	protected void bind(InetAddress host, int port) { }
	protected void listen(int backlog) { }
	protected void accept(SocketImpl s) throws IOException {
	    throw new IOException("Too many open files");
	}
	protected InputStream getInputStream() { return null; }
	protected OutputStream getOutputStream() { return null; }
	protected int available() { return 0; }
	protected void close() { }
	protected void sendUrgentData(int data) { }
	public void setOption(int optID, Object value) { }
	public Object getOption(int optID) { return null; }
    }

    /** The child JVM: a server of one to two handlers runs; it prints "accepts retried" once accept() failed 10 times. */
    public static class AcceptFails {
	public static void main(String[] args) throws Exception {
	    ServerSocket.setSocketFactory(FailingAccept::new);
	    ServerParameters params = new ServerParameters();
	    params.setPort(0);
	    params.setMinThreads(1);
	    params.setMaxThreads(2);
	    Server server = new Server(params) {
		protected ServerHandler createHandler() {
		    return new ServerHandler(this) {
			protected void handleConnection(Socket s) throws IOException {
			    s.close();
			}
		    };
		}
		public void error(String message, Exception exception) {
		    synchronized (ServerTest.class) {
			failedAccepts++;
		    }
		}
	    };
	    Thread t = new Thread(server);
	    t.setDaemon(true);
	    t.start();
	    for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(10))
		synchronized (ServerTest.class) {
		    if (failedAccepts >= 10) {
			System.out.println("accepts retried");
			System.exit(0);
		    }
		}
	    System.out.println("accepts stopped at " + failedAccepts);
	    System.exit(0);
	}
    }

    /** The directory a class is loaded from. */
    static String dir(Class c) {
	String url = c.getResource(c.getSimpleName() + ".class").getPath();
	return url.substring(0, url.length() - c.getName().length() - ".class".length());
    }

    /** A failed accept() gives its idle handler back: the loop goes on accepting. */
    @Test
    public void failedAcceptLeavesTheHandlerIdle() throws Exception {
	Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
	    "--limit-modules", "java.se", "--add-modules", "java.desktop", "--add-reads", "java.base=java.desktop",
	    "--patch-module", "java.base=" + dir(Server.class) + ":" + dir(ServerTest.class), AcceptFails.class.getName())
	    .redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	p.waitFor(20, TimeUnit.SECONDS);
	assertEquals("accepts retried\n", out);
    }
}
