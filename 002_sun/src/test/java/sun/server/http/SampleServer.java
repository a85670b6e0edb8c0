package sun.server.http;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The server built from the sample root; a request goes over a real loopback connection to a
 * handler from createHandler(), as the accept loop hands it.
 */
class SampleServer {
    static HttpServer server;

    static synchronized HttpServer server() throws Exception {
	if (server == null) {
	    System.setProperty("server.root", "server_root");
	    server = new HttpServer();
	}
	return server;
    }

    static HttpServerParameters params() throws Exception {
	return (HttpServerParameters) server().getServerParameters();
    }

    static String request(String request) throws Exception {
	return request(server(), request);
    }

    /** The answer of the given server to one request. */
    static String request(HttpServer server, String request) throws Exception {
	ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
	Socket client = new Socket(ss.getInetAddress(), ss.getLocalPort());
	Socket s = ss.accept();
	ss.close();
	client.getOutputStream().write(request.getBytes("ISO-8859-1"));
	((HttpServerHandler)server.createHandler()).handleConnection(s);
	InputStream in = client.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	client.close();
	return out.toString("ISO-8859-1");
    }
}
