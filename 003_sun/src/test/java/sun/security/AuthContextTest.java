package sun.security;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

import sun.server.SampleRoot;

/** The process's default authentication context, in a child JVM that sets its own at its start. */
public class AuthContextTest {
    /** The child: sets a context of its own as the default, and prints whether getDefault gives it. */
    public static void main(String[] args) {
	// An empty anonymous subclass, so the test can tell its own context by identity.
	AuthContext mine = new AuthContext() {};
	AuthContext.setDefault(mine);
	System.out.print(AuthContext.getDefault() == mine);
    }

    @Test
    public void aContextSetAtTheStartIsTheDefault() throws Exception {
	// A child JVM, so the default is set before anything else in that process; its errors join the
	// output.
	Process p = new ProcessBuilder(SampleRoot.java(AuthContextTest.class.getName())).redirectErrorStream(true).start();
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	p.getInputStream().transferTo(out);
	// The output is the message, so a failing child shows what it printed.
	assertEquals(out.toString(), 0, p.waitFor());
	// print adds no newline, so the output is exactly "true".
	assertEquals("true", out.toString());
    }
}
