/*
 * Runs the CertStore key store tool as a user would. run() swaps System.in for scripted answers
 * and System.out for a buffer around CertStore.main, then restores both. Each test first puts a
 * passphrase into the default AuthContext, works on a key store in a new temporary directory and
 * deletes it afterwards. keyStoreCommands runs its commands on one store in order, because
 * -selfcert creates the entry the later commands use. selfCertAtEndOfInput calls the private
 * doCommands by reflection instead of main.
 */
package sun.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.junit.Test;

/** The key store tool on a key store the test makes, its answers typed on standard input. */
public class CertStoreTest {
    static String run(String input, String... args) throws Exception {
	InputStream in = System.in;
	PrintStream out = System.out;
	ByteArrayOutputStream b = new ByteArrayOutputStream();
	// The answers are one per line, in the order the tool prompts for them.
	System.setIn(new ByteArrayInputStream(input.getBytes()));
	// Autoflush, so that everything printed reaches the buffer before it is read.
	System.setOut(new PrintStream(b, true));
	try {
	    CertStore.main(args);
	} finally {
	    System.setIn(in);
	    System.setOut(out);
	}
	return b.toString();
    }

    /** -selfcert, then -list, -csr, -clone to another alias, -delete refused and confirmed. */
    @Test
    public void keyStoreCommands() throws Exception {
	AuthContext.getDefault().put(AuthContext.getPassphraseIndex(), "passphrase");
	File dir = Files.createTempDirectory("certstore").toFile();
	String ks = new File(dir, "keystore").getPath();
	File csr = new File(dir, "request");
	try {
	    // The answers are common name, organization, unit, city, state and country, then yes to
	    // confirm; they reappear as the CN, O, OU, L, ST and C fields of the listed name.
	    run("localhost\nSample\nWeb\nCity\nState\nUS\nyes\n", "-selfcert", "-keystore", ks,
		"-keysize", "512");
	    String l = run("", "-list", "-keystore", ks);
	    // the JDK's key store keeps aliases in lower case
	    assertTrue(l, l.contains("** 1 entry\nALIAS:  ssl-rsa-default\nCERT CHAIN, length = 1:\nRSA key\n"
		+ "  for <CN=localhost, OU=Web, O=Sample, L=City, ST=State, C=US>\n"
		+ "  by <CN=localhost, OU=Web, O=Sample, L=City, ST=State, C=US>\n"));

	    // The answers are webmaster name, an empty line that takes the default e-mail
	    // webmaster@localhost, and telephone.
	    run("Ann\n\n555 0100\n", "-csr", csr.getPath(), "-keystore", ks);
	    String r = new String(Files.readAllBytes(csr.toPath()));
	    assertTrue(r, r.startsWith("Webmaster Name:\t\tAnn\nWebmaster E-Mail:\twebmaster@localhost\n"
		+ "Webmaster Telephone:\t555 0100\n") && r.contains("Common Name:\t\tlocalhost\n")
		&& r.contains("\n-----BEGIN NEW CERTIFICATE REQUEST-----\nMII")
		&& r.endsWith("-----END NEW CERTIFICATE REQUEST-----\n"));

	    // The source alias is given in a different case from the listed one and is still found.
	    run("", "-clone", "ssl-RSA-default", "-alias", "copy", "-keystore", ks);
	    l = run("", "-list", "-keystore", ks);
	    assertTrue(l, l.contains("** 2 entries") && l.contains("ALIAS:  copy\n"));

	    // -delete asks for confirmation and keeps the entry on "no"; after "yes" only copy is
	    // left, so the default alias is the one deleted.
	    assertTrue(run("no\n", "-delete", "-keystore", ks).contains("... alias not deleted."));
	    run("yes\n", "-delete", "-keystore", ks);
	    l = run("", "-list", "-keystore", ks);
	    assertTrue(l, l.contains("** 1 entry\nALIAS:  copy\n"));
	} finally {
	    new File(ks).delete();
	    csr.delete();
	    dir.delete();
	}
    }

    /** -selfcert without -keysize makes a 2048 bit RSA key. */
    @Test
    public void selfCertKeySize() throws Exception {
	AuthContext.getDefault().put(AuthContext.getPassphraseIndex(), "passphrase");
	File dir = Files.createTempDirectory("certstore").toFile();
	String ks = new File(dir, "keystore").getPath();
	try {
	    run("localhost\nSample\nWeb\nCity\nState\nUS\nyes\n", "-selfcert", "-keystore", ks);
	    String l = run("", "-list", "-verbose", "-keystore", ks);
	    // No -keysize was given, so the verbose listing must show a 2048 bit key.
	    assertTrue(l, l.contains("2048 bits"));
	} finally {
	    new File(ks).delete();
	    dir.delete();
	}
    }

    /** -selfcert with standard input at its end stops with an error instead of asking again forever. */
    @Test(timeout = 60000)
    public void selfCertAtEndOfInput() throws Exception {
	AuthContext.getDefault().put(AuthContext.getPassphraseIndex(), "passphrase");
	File dir = Files.createTempDirectory("certstore").toFile();
	String ks = new File(dir, "keystore").getPath();
	InputStream in = System.in;
	PrintStream out = System.out;
	// Empty input, so the first prompt meets end of input.
	System.setIn(new ByteArrayInputStream(new byte[0]));
	System.setOut(new PrintStream(OutputStream.nullOutputStream()));
	try {
	    // The constructor is not public, so it is made accessible for the reflective call.
	    Constructor<CertStore> c = CertStore.class.getDeclaredConstructor();
	    c.setAccessible(true);
	    // main would end the test's JVM on the error
	    Method m = CertStore.class.getDeclaredMethod("doCommands", String[].class, PrintStream.class);
	    m.setAccessible(true);
	    m.invoke(c.newInstance(), new String[] { "-selfcert", "-keystore", ks }, System.out);
	    fail("self-certified without a confirmation");
	} catch (InvocationTargetException e) {
	    // Reflection wraps the failure in InvocationTargetException; its cause must be
	    // EOFException, and no key store file may have been written.
	    assertTrue(e.getCause().toString(), e.getCause() instanceof EOFException);
	    assertFalse(new File(ks).exists());
	} finally {
	    System.setIn(in);
	    System.setOut(out);
	    new File(ks).delete();
	    dir.delete();
	}
    }
}
