package sun.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The server built from the sample root; a request goes over a real loopback connection to a
 * handler from createHandler(), as the accept loop hands it.
 */
class SampleServer {
    static HttpServer server;

    /**
     * Built once and shared by all tests. server.root must be set before construction.
     * Synchronized so parallel callers get a single instance.
     */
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
	// Only one connection is needed, so the listener closes once it is accepted; each request gets
	// a fresh port.
	ss.close();
	// The whole request is written before the handler runs on this thread, so it must fit in the
	// socket buffers or this write blocks.
	client.getOutputStream().write(request.getBytes("ISO-8859-1"));
	((HttpServerHandler)server.createHandler()).handleConnection(s);
	InputStream in = client.getInputStream();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Reads until the handler has closed its side; handleConnection has already returned, so the
	// whole answer is waiting.
	for (int c; (c = in.read()) != -1; )
	    out.write(c);
	client.close();
	// ISO-8859-1 maps each byte to one char, so the bytes of the answer are kept exactly.
	return out.toString("ISO-8859-1");
    }

    /** A copy of the sample root, without its logs, in a new temporary directory. */
    static Path copy() throws IOException {
	Path sample = Paths.get("server_root"), root = Files.createTempDirectory("server_root");
	// Files.walk yields a directory before its contents, so targets exist before files are copied
	// into them. The logs directory itself is copied, but nothing below it.
	for (Path p : (Iterable<Path>) Files.walk(sample)::iterator)
	    if (!p.equals(sample) && !p.getParent().startsWith(sample.resolve("logs")))
		Files.copy(p, root.resolve(sample.relativize(p).toString()));
	return root;
    }

    /** The directory a class is loaded from. */
    static String dir(Class c) {
	String url = c.getResource(c.getSimpleName() + ".class").getPath();
	// Strips the package path and .class. For sun.server.http.HttpServer that is 26 + 6 = 32
	// chars, leaving the class directory with its trailing slash.
	return url.substring(0, url.length() - c.getName().length() - ".class".length());
    }

    /** The command of a child JVM on the server's and the tests' classes, with the tests' flags, then ARGS. */
    static List<String> java(String... args) {
	// Server and test classes are patched into java.base, which must then read java.desktop. The
	// boot library path is passed on so the child loads the same natives.
	List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
	    "--limit-modules", "java.se", "--add-modules", "java.desktop", "--add-reads", "java.base=java.desktop",
	    "--patch-module", "java.base=" + dir(HttpServer.class) + ":" + dir(SampleServer.class),
	    "-Dsun.boot.library.path=" + System.getProperty("sun.boot.library.path")));
	cmd.addAll(List.of(args));
	return cmd;
    }
}
