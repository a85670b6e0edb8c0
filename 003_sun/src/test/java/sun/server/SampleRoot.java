package sun.server;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/**
 * A copy of the sample server root (server_root), without its logs, in a new temporary
 * directory (removed when the tests end), its service on a free port, so that a test may write
 * its logs and properties and bind its port.
 */
public class SampleRoot {
    public static final String SERVER = "javawebserver";
    public static final String SERVICE = "web";

    public static File copy() throws IOException {
	Path from = Paths.get("server_root");
	Path to = Files.createTempDirectory("server_root");
	try (Stream<Path> paths = Files.walk(from)) {
	    // Walk visits parents before children, so each directory exists before its files are
	    // copied. Entries inside logs are skipped, but logs itself is copied, empty.
	    for (Path p : (Iterable<Path>) paths::iterator)
		if (!p.equals(from) && !p.getParent().startsWith(from.resolve("logs")))
		    Files.copy(p, to.resolve(from.relativize(p)));
	}
	// Port 0 asks the system for a free port. The socket is closed so the service can bind that
	// port.
	ServerSocket s = new ServerSocket(0);
	int port = s.getLocalPort();
	s.close();
	serviceConfiguration(to.toFile()).setProperty("service.port", String.valueOf(port));
	// The copy is removed when the test JVM exits.
	Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(to.toFile())));
	return to.toFile();
    }

    /**
     * Deletes children first, since a non-empty directory cannot be deleted. listFiles gives null
     * for a plain file.
     */
    static void delete(File f) {
	File[] files = f.listFiles();
	if (files != null)
	    for (File g : files)
		delete(g);
	f.delete();
    }

    /** The directory a class is loaded from. */
    public static String dir(Class c) {
	String url = c.getResource(c.getSimpleName() + ".class").getPath();
	// The class name and its path under the root have the same length. For example,
	// ".../classes/sun/server/SampleRoot.class" minus 21 + 6 characters leaves ".../classes/".
	return url.substring(0, url.length() - c.getName().length() - ".class".length());
    }

    /** The command of a child JVM on the main and test classes, with the tests' flags, then ARGS. */
    public static List<String> java(String... args) {
	// The main and test classes are patched into java.base so the child loads them as this JVM
	// does. The library path lets it find the native libraries.
	List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
	    "--limit-modules", "java.se", "--add-modules", "java.desktop", "--add-reads", "java.base=java.desktop",
	    "--patch-module", "java.base=" + dir(ServerProcess.class) + ":" + dir(SampleRoot.class),
	    "-Dsun.boot.library.path=" + System.getProperty("sun.boot.library.path")));
	cmd.addAll(List.of(args));
	return cmd;
    }

    /** Sets server.root back to the value a test found, or clears it. */
    public static void restoreServerRoot(String serverRoot) {
	if (serverRoot != null)
	    System.setProperty("server.root", serverRoot);
	else
	    System.clearProperty("server.root");
    }

    public static File serviceDir(File root) {
	return new File(root, "admin/properties/process/" + SERVER + "/" + SERVICE);
    }

    public static ServiceConfiguration serviceConfiguration(File root) {
	return new ServiceConfiguration(serviceDir(root));
    }
}
