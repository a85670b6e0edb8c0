package sun.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The native library server (isRoot, setGroup, setUser of the process) and the NT service's
 * stand-in library jeeves, in the process and in child JVMs started with this JVM's flags.
 */
public class NativeServerTest {

    /** The process's uid and gid lines, as the system shows them. */
    static String ids() throws Exception {
	String ids = "";
	for (String l : Files.readAllLines(new File("/proc/self/status").toPath()))
	    if (l.startsWith("Uid:") || l.startsWith("Gid:"))
		ids += l + "\n";
	return ids;
    }

    /** The child JVM: changes group and user as startServices does, then prints its ids. */
    public static void main(String[] args) throws Exception {
	System.out.print(ServerProcess.setGroup(args[0]) + " " + ServerProcess.setUser(args[1])
	    + " " + ServerProcess.isRoot() + "\n" + ids());
    }

    /** The output of a command; of a child JVM of the test's classes if it starts with "java". */
    static String run(int status, String... args) throws Exception {
	List<String> cmd = args[0].equals("java")
	    ? SampleRoot.java(Arrays.copyOfRange(args, 1, args.length)) : List.of(args);
	Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
	String out = new String(p.getInputStream().readAllBytes(), "ISO-8859-1");
	assertEquals(out, status, p.waitFor());
	return out;
    }

    @Test
    public void isRootAnswersAsTheSystemAndUnknownNamesAreRefused() throws Exception {
	assertEquals(ids().contains("Uid:\t0\t"), ServerProcess.isRoot());
	try {
	    ServerProcess.setUser("no-such-name");
	    fail();
	} catch (IllegalArgumentException e) { }
	try {
	    ServerProcess.setGroup("no-such-name");
	    fail();
	} catch (IllegalArgumentException e) { }
    }

    @Test
    public void rootSwitchesToAnUnprivilegedGroupAndUser() throws Exception {
	assumeTrue(ServerProcess.isRoot());
	String u = run(0, "id", "-u", "nobody").trim(), g = run(0, "id", "-g", "nobody").trim();
	assertEquals("true true false\nUid:\t" + u + "\t" + u + "\t" + u + "\t" + u
	    + "\nGid:\t" + g + "\t" + g + "\t" + g + "\t" + g + "\n",
	    run(0, "java", NativeServerTest.class.getName(), run(0, "id", "-gn", "nobody").trim(), "nobody"));
    }

    /**
     * On Windows NT with ntservice=true the process loads jeeves, and its service starts the NT
     * service handler, which waits for the stop event while the service goes on; the process
     * still ends when its last service stops (at the expiry check).
     */
    @Test
    public void ntServiceStartsItsHandlerAndGoesOn() throws Exception {
	File root = SampleRoot.copy();
	Files.write(new File(SampleRoot.serviceDir(root), "service.properties").toPath(),
	    "ntservice=true\n".getBytes(), StandardOpenOption.APPEND);
	String out = run(255, "java", "-Dos.name=Windows NT", "-Dserver.root=" + root, "sun.server.ServerProcess");
	assertFalse(out, out.contains("Exception"));
	String events = ServerProcessTest.read(new File(root, "logs/web/event_log"));
	assertTrue(events, events.matches("(?s).*Started NT Service Handler\n.*Service started on port.*"));
	assertFalse(events, events.contains("NT Service Handler: Awakened"));
    }
}
