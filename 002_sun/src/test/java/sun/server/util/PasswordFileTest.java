package sun.server.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PasswordFileTest {

	// as PasswordApplet and PasswordChangeApplet use it
	@Test
	public void addThenChangeKeepsOneLinePerUser() throws Exception {
		File dir = Files.createTempDirectory("pwf").toFile();
		String keyfile = new File(dir, "keyfile").getPath();

		new PasswordFile(keyfile).writePassword("bob", "secret");
		new PasswordFile(keyfile).writePassword("ann", "pw:1");
		// Each line is user, two colons, then the password in Base64, so a colon in the password
		// ("pw:1") does not split the line.
		assertEquals("bob::c2VjcmV0\nann::cHc6MQ==\n",
			new String(Files.readAllBytes(new File(keyfile).toPath())));
		try {
			// WritePassword refuses a user already in the file.
			new PasswordFile(keyfile).writePassword("bob", "other");
			fail("user added twice");
		} catch (PasswdEntryException e) {
		}

		PasswordFile pf = new PasswordFile(keyfile);
		assertEquals("secret", pf.getPasswd("bob"));
		pf.setPasswd("bob", "new");
		// A null password drops the user's line.
		pf.setPasswd("ann", null);
		// Read again from disk, to check that setPasswd wrote the file.
		pf = new PasswordFile(keyfile);
		assertEquals("new", pf.getPasswd("bob"));
		assertNull(pf.getPasswd("ann"));
		assertEquals("bob::bmV3\n", new String(Files.readAllBytes(new File(keyfile).toPath())));
		new File(keyfile).delete();
		dir.delete();
	}
}
