/*
 * Skips unless run as root, then adds a system user with useradd, checks it through the UNIX
 * realm's user listing and passphrase authentication, and removes it with userdel in a finally
 * block even when an assertion fails.
 */
package sun.server.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

/**
 * The realm UNIX on the system's users, with a user made by the test (useradd, as root) whose
 * password "secret" is given by its crypt hash.
 */
public class UNIXRealmTest {

    /**
     * Runs the command with the test's own standard streams and fails the test unless it exits
     * with status 0.
     */
    static void run(String... cmd) throws Exception {
	assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
    }

    @Test
    public void listsTheSystemsUsersAndChecksTheirPasswords() throws Exception {
	assumeTrue(System.getProperty("user.name").equals("root"));
	String name = "realmtest";
	// -M makes no home directory, and -p stores the given crypt hash as the user's password.
	run("useradd", "-M", "-p",
	    "$6$realmtst$SvVrIexFxrgrqVTdgG6ogV70AcBLS/rPamVri8pMaHyy261A/DTeNvZPfNmBMmezSfBXLc4sTJmsbhwfhCe0f/", name);
	try {
	    Realm realm = Realm.get("UNIX");
	    List users = Collections.list(realm.getUserNames());
	    assertTrue(users.toString(), users.contains("root") && users.contains(name));

	    User user = realm.getUser(name);
	    assertTrue(((PassphraseAuth) user).authenticate("secret"));
	    assertFalse(((PassphraseAuth) user).authenticate("wrong"));
	    try {
		realm.getUser("no-such-user");
		fail();
	    } catch (NoSuchUserException e) { }
	} finally {
	    run("userdel", name);
	}
    }
}
