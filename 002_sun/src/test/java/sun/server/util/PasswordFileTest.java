/*
 * Checks PasswordFile on keyfiles in temporary directories. writePassword appends user::Base64
 * lines and refuses a user already present. setPasswd rewrites the file, and a null password
 * removes the user's line. A line holding only a name gives no password. A rewrite that can't be
 * saved throws IOException and leaves the old content in place.
 */
package sun.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;

public class PasswordFileTest {

	// as PasswordApplet and PasswordChangeApplet use it
	@Test
	public void addThenChangeKeepsOneLinePerUser() throws Exception {
		File dir = Files.createTempDirectory("pwf").toFile();
		String keyfile = new File(dir, "keyfile").getPath();

		new PasswordFile(keyfile).writePassword("bob", "secret");
		new PasswordFile(keyfile).writePassword("ann", "pw:1");
		// One line per user, name::Base64 password; the colon in "pw:1" ends up inside the encoded
		// part, so it can't be mistaken for the separator.
		assertEquals("bob::c2VjcmV0\nann::cHc6MQ==\n",
			new String(Files.readAllBytes(new File(keyfile).toPath())));
		try {
			// Writing a user who is already present throws PasswdEntryException.
			new PasswordFile(keyfile).writePassword("bob", "other");
			fail("user added twice");
		} catch (PasswdEntryException e) {
		}

		PasswordFile pf = new PasswordFile(keyfile);
		assertEquals("secret", pf.getPasswd("bob"));
		pf.setPasswd("bob", "new");
		// A null password removes the user's line entirely, as the final file content shows.
		pf.setPasswd("ann", null);
		pf = new PasswordFile(keyfile);
		assertEquals("new", pf.getPasswd("bob"));
		assertNull(pf.getPasswd("ann"));
		assertEquals("bob::bmV3\n", new String(Files.readAllBytes(new File(keyfile).toPath())));
		new File(keyfile).delete();
		dir.delete();
	}

	@Test
	public void aLineWithOnlyAUserNameGivesNoPassword() throws Exception {
		File dir = Files.createTempDirectory("pwf").toFile();
		File keyfile = new File(dir, "keyfile");
		Files.write(keyfile.toPath(), "bob::c2VjcmV0\nann\n".getBytes());
		PasswordFile pf = new PasswordFile(keyfile.getPath());
		assertEquals("secret", pf.getPasswd("bob"));
		assertNull(pf.getPasswd("ann"));
	}

	// a keyfile that can't be replaced, and a full disk
	@Test
	public void aChangeThatIsNotSavedThrows() throws Exception {
		File dir = Files.createTempDirectory("pwf").toFile();
		File keyfile = new File(dir, "keyfile");
		Files.write(keyfile.toPath(), "bob::c2VjcmV0\n".getBytes());
		PasswordFile pf = new PasswordFile(keyfile.getPath());
		pf.read();
		// Links passwd.tmp, in the keyfile's directory, to /dev/full, where every write fails for
		// lack of space; setPasswd must throw, and the keyfile must still hold the old line.
		Files.createSymbolicLink(new File(dir, "passwd.tmp").toPath(), Paths.get("/dev/full"));
		try {
			pf.setPasswd("bob", "new");
			fail("a change lost on a full disk is taken");
		} catch (IOException e) {
		}
		assertEquals("bob::c2VjcmV0\n", new String(Files.readAllBytes(keyfile.toPath())));
		new File(dir, "passwd.tmp").delete();
		keyfile.delete();
		// A non-empty directory now stands where the keyfile was, so the file can't be replaced
		// and setPasswd must throw.
		assertTrue(new File(keyfile, "x").mkdirs());
		try {
			pf.setPasswd("bob", "new");
			fail("a change that can't replace the keyfile is taken");
		} catch (IOException e) {
		}
	}
}
