/*
 * Tests the realm store kept under a copy of the sample root. build points Realm's static fields
 * at that copy and writes realm "test", whose users, group and ACL all later tests read and share.
 * home resets the loaded-realm cache so that the next Realm.get rereads the files. This is how a
 * test proves a change reached the disk. Other tests cover the dump command's text and HTML
 * output, identity lookups, and writes refused when a symlink to /dev/full or a directory stands
 * where a file must go.
 */
package sun.server.realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.acl.Acl;
import java.security.acl.Group;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.acl.AclEntryImpl;
import sun.security.acl.PermissionImpl;
import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;
import sun.server.SampleRoot;
import sun.server.http.HttpServiceServletsTest;
import sun.server.misc.Cache;

/**
 * The realms of a copy of the sample root (admin/realms), with a realm "test" made here.
 */
public class RealmTest {
    /**
     * Set once by build and shared by every test. realmChangesAreSavedAndReadBack and
     * aclChangesThatCannotBeSavedAreRefused remove what they add, so the counts that the dump
     * tests expect still hold afterwards.
     */
    static File root;

    /**
     * Points Realm at the realms of the root, as the process does through java.server.realm.home
     * before a realm is loaded, and forgets the realms loaded so far.
     */
    public static void home(File root) throws Exception {
	// Reflection sets the private static directory, which must happen before any realm is loaded
	// from it.
	Field f = Realm.class.getDeclaredField("realmParentDir");
	f.setAccessible(true);
	f.set(null, new File(root, "admin/realms").getPath());
	// A fresh Cache(3) discards every realm already loaded, so the next Realm.get reads from disk
	// again.
	f = Realm.class.getDeclaredField("loadedRealms");
	f.setAccessible(true);
	f.set(null, new Cache(3));
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the file compares exactly with the expected
     * strings; name is relative, such as "test/crew.grp".
     */
    static String read(String name) throws Exception {
	return new String(Files.readAllBytes(new File(root, "admin/realms/" + name).toPath()), "ISO-8859-1");
    }

    /**
     * Realm test starts with users admin and bob, group staff holding bob, and ACL docs granting
     * that group GET. These give the dump's Users = 2, Groups = 1, ACLs = 1.
     */
    @BeforeClass
    public static void build() throws Exception {
	root = SampleRoot.copy();
	home(root);
	File dir = new File(root, "admin/realms/test");
	dir.mkdir();
	Files.write(new File(dir, "keyfile").toPath(), "admin::YWRtaW4=\nbob::c2VjcmV0\n".getBytes());
	Files.write(new File(dir, "staff.grp").toPath(), "bob\n".getBytes());
	Files.write(new File(dir, "docs.acl").toPath(), "Group.staff=GET\n".getBytes());
    }

    @Test
    public void realmChangesAreSavedAndReadBack() throws Exception {
	// The casts below hold only while realm test loads as a SharedPasswordRealm.
	SharedPasswordRealm r = (SharedPasswordRealm) Realm.get("test");
	r.createUser("ann", "pw");
	r.changePassword("ann", "new");
	Group g = r.makeGroup("crew");
	g.addMember(r.getUser("ann"));
	Acl acl = r.makeAcl("crew", r.getDefaultAclOwner());
	AclEntryImpl entry = new AclEntryImpl(g);
	entry.addPermission(new PermissionImpl("GET"));
	acl.addEntry(r.getDefaultAclOwner(), entry);
	// Both files are written as the group member and the ACL entry are added, before any reload;
	// the saved entry carries a leading "+".
	assertEquals("ann\n", read("test/crew.grp"));
	assertEquals("+Group.crew=GET\n", read("test/crew.acl"));

	// Dropping the cached realm makes the checks below run against what was read back from the
	// files.
	home(root);
	r = (SharedPasswordRealm) Realm.get("test");
	assertTrue(((PassphraseAuth) r.getUser("ann")).authenticate("new"));
	assertTrue(r.getGroup("crew").isMember(r.getUser("ann")));
	// After loading, the group file must not be left open.
	assertFalse(HttpServiceServletsTest.isOpen(new File(root, "admin/realms/test/crew.grp")));
	assertTrue(r.getAcl("crew").checkPermission(r.getUser("ann"), new PermissionImpl("GET")));
	// bob belongs to staff but not to crew, so crew's ACL denies him.
	assertFalse(r.getAcl("crew").checkPermission(r.getUser("bob"), new PermissionImpl("GET")));
	try {
	    r.deleteUser("ann");
	    throw new AssertionError("a user in a group is deleted");
	} catch (InUseException e) {
	}
	// Teardown order matters: the ACL goes first, then ann leaves the group, then the group is
	// deleted, and only then can ann be deleted.
	r.deleteAcl("crew");
	g.removeMember(r.getUser("ann"));
	r.deleteGroup("crew");
	r.deleteUser("ann");
	assertFalse(new File(root, "admin/realms/test/crew.acl").exists());
	assertFalse(read("test/keyfile").contains("ann::"));
    }

    @Test
    public void dumpPrintsTheRealmInTextAndHtml() throws Exception {
	String text = dump("-realm", "test");
	assertTrue(text, text.startsWith("Realm Dump\nProduced:  "));
	assertTrue(text, text.contains("*\tDump of Realm = test\n**\tIndividual Users\n"));
	assertTrue(text, text.contains("    User:  bob, password = secret\n"));
	assertTrue(text, text.contains("**\tGroups of Users (and other Groups)\n    Group:  staff\n      Principal:  bob\n"));
	assertTrue(text, text.contains("**\tAccess Control Lists (ACLs)\n    ACL:  docs\n          +Group.staff=GET\n"));
	// Only realm test is counted here, because -realm limits the dump to it.
	assertTrue(text, text.endsWith("*\tStatistics\n  Realms = 1\n  Users = 2\n  Groups = 1\n  ACLs = 1\n"));

	// With -users only users are dumped across all realms, so the statistics show Groups = 0 and
	// ACLs = 0 though test holds one of each.
	String html = dump("-html", "-users");
	assertTrue(html, html.startsWith("<HTML><HEAD><TITLE>\nREALM DUMP\n</TITLE></HEAD><BODY>\n<PRE>\n</PRE><H1>Realm Dump</H1><PRE>\n"));
	assertTrue(html, html.contains("<LI><A HREF=\"#Realm-test\">test</A>\n"));
	assertTrue(html, html.contains("</PRE><hr>\n<A NAME=\"Realm-test\">\n<PRE>\n</PRE><H2>Dump of Realm = test</H2><PRE>\n"
	    + "</PRE><P>You may click on links to:  \n<A HREF=\"#Users-test\">individual Users,</A>\n in this realm.<PRE>\n"
	    + "</PRE><H3><A NAME=\"Users-test\">Individual Users</H3><PRE>\n"));
	assertFalse(html, html.contains("Groups of Users"));
	assertTrue(html, html.endsWith("  Realms = 3\n  Users = 5\n  Groups = 0\n  ACLs = 0\n</PRE></BODY></HTML>\n"));
    }

    /** Without the directory of the realms, the dump lists none. */
    @Test
    public void dumpOfAMissingRealmDirectoryListsNoRealm() throws Exception {
	// The cache is left as is; finally calls home to restore the realm directory for later tests.
	Field f = Realm.class.getDeclaredField("realmParentDir");
	f.setAccessible(true);
	f.set(null, new File(root, "admin/none").getPath());
	try {
	    String text = dump();
	    assertTrue(text, text.endsWith("*\tStatistics\n  Realms = 0\n  Users = 0\n  Groups = 0\n  ACLs = 0\n"));
	} finally {
	    home(root);
	}
    }

    /** Identities whose names differ only in a character other than a letter or digit are kept apart. */
    @Test
    public void identitiesOfNamesThatDifferInAPunctuationMark() throws Exception {
	File dir = new File(root, "admin/certificates");
	dir.mkdir();
	CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
	gen.generate(1024);
	// The self-signed certificate for CN=ann is valid for 86400 seconds, and both identities share
	// it.
	X509Cert cert = new X509Cert(gen.getSelfCertificate(new X500Name("CN=ann"), 86400).getEncoded());
	// The names differ only in "." versus "_", and each identity adds itself under that directory.
	for (String name : new String[] { "ann.lee", "ann_lee" }) {
	    IdentityMap id = new IdentityMap(name, cert, null, dir.getPath());
	    id.addIdentity(id);
	}
	assertEquals("ann.lee", IdentityMap.getIdentity("ann.lee", dir.getPath()).getName());
	assertEquals("ann_lee", IdentityMap.getIdentity("ann_lee", dir.getPath()).getName());
    }

    static String dump(String... args) throws Exception {
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	// Autoflush with the same charset on both sides keeps every byte the command printed.
	new dump().doCommand(args, new PrintStream(out, true, "ISO-8859-1"));
	return out.toString("ISO-8859-1");
    }

    /** A line of only a user name gives no password; a change that can't be saved is refused. */
    @Test
    public void passwordsOfTheKeyfileAndChangesThatCannotBeSaved() throws Exception {
	File dir = Files.createTempDirectory("pw").toFile();
	File keyfile = new File(dir, "keyfile");
	// The "ann" line has no "::" separator, so getPasswd returns null for ann.
	Files.write(keyfile.toPath(), "bob::c2VjcmV0\nann\n".getBytes());
	FilePassword pw = new FilePassword(keyfile.getPath());
	assertEquals("secret", pw.getPasswd("bob"));
	assertNull(pw.getPasswd("ann"));
	// a full disk
	File tmp = new File(dir, "passwd.tmp");
	// Every write to /dev/full fails, so the temporary file cannot be written and the keyfile must
	// stay byte for byte as it was.
	Files.createSymbolicLink(tmp.toPath(), Paths.get("/dev/full"));
	try {
	    pw.setPasswd("bob", "new");
	    throw new AssertionError("a change lost on a full disk is taken");
	} catch (BadRealmException e) {
	}
	assertEquals("bob::c2VjcmV0\nann\n", new String(Files.readAllBytes(keyfile.toPath())));
	// a keyfile that can't be replaced
	tmp.delete();
	keyfile.delete();
	// The keyfile path becomes a non-empty directory, which the saved file cannot replace.
	assertTrue(new File(keyfile, "x").mkdirs());
	try {
	    pw.setPasswd("bob", "new");
	    throw new AssertionError("a change that can't replace the keyfile is taken");
	} catch (BadRealmException e) {
	}
    }

    @Test
    public void aclChangesThatCannotBeSavedAreRefused() throws Exception {
	Realm r = Realm.get("test");
	Acl acl = r.makeAcl("full", r.getDefaultAclOwner());
	AclEntryImpl entry = new AclEntryImpl(r.getUser("bob"));
	entry.addPermission(new PermissionImpl("GET"));
	File aclFile = new File(root, "admin/realms/test/full.acl");
	File tmp = new File(root, "admin/realms/test/full.acltmp");
	// makeAcl has already created full.acl empty; the failing temporary file leaves it empty, and
	// addEntry reports false.
	Files.createSymbolicLink(tmp.toPath(), Paths.get("/dev/full"));
	assertFalse(acl.addEntry(r.getDefaultAclOwner(), entry));
	assertEquals("", read("test/full.acl"));
	tmp.delete();
	aclFile.delete();
	assertTrue(new File(aclFile, "x").mkdirs());
	assertFalse(acl.addEntry(r.getDefaultAclOwner(), entry));
	// Emptying the directory lets deleteAcl remove it, so the realm holds no extra ACL for the
	// dump tests.
	new File(aclFile, "x").delete();
	r.deleteAcl("full");
	assertFalse(aclFile.exists());
    }

    @Test
    public void anIdentityLookupClosesItsFile() throws Exception {
	// A temporary directory keeps this identity out of the realm root that the other tests share.
	File dir = Files.createTempDirectory("ids").toFile();
	CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
	gen.generate(1024);
	X509Cert cert = new X509Cert(gen.getSelfCertificate(new X500Name("CN=ann"), 86400).getEncoded());
	IdentityMap id = new IdentityMap("ann", cert, null, dir.getPath());
	id.addIdentity(id);
	assertEquals("ann", IdentityMap.getIdentity("ann", dir.getPath()).getName());
	assertFalse(HttpServiceServletsTest.isOpen(new File(dir, "ann")));
    }
}
