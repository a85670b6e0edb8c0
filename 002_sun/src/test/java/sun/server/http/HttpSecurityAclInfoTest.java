/*
 * Builds an HttpServer over a throwaway copy of the sample root that has a realm of its own, then
 * drives it in two ways. Raw HTTP requests sent through SampleServer.request check the Basic and
 * Digest challenges and the ACL decisions. Direct calls on the server's HttpSecurityAclInfo check
 * realm, user, group, ACL and resource-configuration management, and the files those calls
 * rewrite. The static fields are set once in build() and shared by every test, so a test that adds
 * users, ACLs or configs removes them again. restore() points server.root back at the sample root
 * and deletes the copy.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.server.util.PasswordFile;

/**
 * The server built from a copy of the sample root with a realm "test" made here: users bob
 * (secret) and eve (evil), an ACL "users" granting bob GET, public_html/basic protected with
 * Basic and public_html/digest with Digest.
 */
public class HttpSecurityAclInfoTest {
    /**
     * Temporary directory holding the copy; write and read resolve their names against it.
     */
    static File root;
    static HttpServer server;
    /**
     * The server's own aclInfo, so a change made through it is seen by the requests the same
     * server answers.
     */
    static HttpSecurityAclInfo acls;

    /**
     * Creates missing parent directories so nested paths such as admin/realms/test/... can be
     * written directly; ISO-8859-1 maps each char to one byte, the same mapping read uses.
     */
    static void write(String name, String text) throws Exception {
	File f = new File(root, name);
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    static String read(String name) throws Exception {
	return new String(Files.readAllBytes(new File(root, name).toPath()), "ISO-8859-1");
    }

    @BeforeClass
    public static void build() throws Exception {
	// A fresh directory per run, so realm edits never touch server_root itself.
	root = Files.createTempDirectory("acl").toFile();
	Path from = Paths.get("server_root");
	// Files.walk also yields directories; only regular files are copied, and write recreates their
	// parents, so the relative layout is kept.
	for (Path p : (Iterable<Path>)Files.walk(from)::iterator) {
	    if (!Files.isDirectory(p))
		write(from.relativize(p).toString(), new String(Files.readAllBytes(p), "ISO-8859-1"));
	}
	// Keyfile lines have the form user::Base64 password, the format PasswordFileTest shows
	// PasswordFile writing.
	write("admin/realms/test/keyfile", "bob::c2VjcmV0\neve::ZXZpbA==\n");
	write("admin/realms/test/users.acl", "User.bob=GET\n");
	write("admin/realms/test/crew.grp", "bob\neve\n");
	// Both users are in group crew, and the line starting with - takes GET back from eve, so bob
	// is let in on crew.html and eve is refused.
	write("admin/realms/test/crew.acl", "Group.crew=GET\n-User.eve=GET\n");
	// Bob is granted GET only from hosts matching a name in the .invalid domain, which a loopback
	// request never matches, so bob gets 401 on far.html.
	write("admin/realms/test/far.acl", "User.bob=GET\nAllowedHosts=*.example.invalid\n");
	write("public_html/crew.html", "crew doc\n");
	write("public_html/far.html", "far doc\n");
	write("public_html/basic/doc.html", "basic doc\n");
	write("public_html/digest/doc.html", "digest doc\n");
	// Each entry maps a resource path to scheme:realm:acl; the digest path ends with a slash and
	// the basic one does not, and both still cover the doc under them.
	write("admin/acl.properties", "public_html/basic=Basic:test:users\npublic_html/digest/=Digest:test:users\n"
	    + "public_html/crew.html=Basic:test:crew\npublic_html/far.html=Basic:test:far\n");
	// Set before the HttpServer is built, so that the server serves the copy and not the sample
	// root.
	System.setProperty("server.root", root.getPath());
	server = new HttpServer();
	acls = server.aclInfo;
    }

    @AfterClass
    public static void restore() throws Exception {
	// Reset so that servers built later in the same JVM from server.root use the sample root
	// again.
	System.setProperty("server.root", "server_root");
	// Reverse order puts each child before its parent directory, so every directory is already
	// empty when it is deleted.
	for (Path p : (Iterable<Path>)Files.walk(root.toPath()).sorted(Comparator.reverseOrder())::iterator)
	    Files.delete(p);
    }

    static String request(String request) throws Exception {
	return SampleServer.request(server, request);
    }

    static String basic(String userPass) throws Exception {
	return basic("/basic/doc.html", userPass);
    }

    static String basic(String path, String userPass) throws Exception {
	// The header carries Base64 of "user:pass", as Basic authentication requires.
	return request("GET " + path + " HTTP/1.0\r\nAuthorization: Basic "
	    + Base64.getEncoder().encodeToString(userPass.getBytes()) + "\r\n\r\n");
    }

    /**
     * Lower-case hex MD5, two digits per byte, so the 16 digest bytes give 32 characters, the same
     * shape as the nonce pattern below.
     */
    static String md5(String s) throws Exception {
	StringBuilder b = new StringBuilder();
	for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes()))
	    b.append(String.format("%02x", x));
	return b.toString();
    }

    static String digest(String nonce, String pass) throws Exception {
	// The Digest response without qop: MD5(HA1:nonce:HA2), with HA1 = MD5(bob:test:password) and
	// HA2 = MD5(GET:/digest/doc.html); only the nonce and the password vary between calls.
	String response = md5(md5("bob:test:" + pass) + ":" + nonce + ":" + md5("GET:/digest/doc.html"));
	return request("GET /digest/doc.html HTTP/1.0\r\nAuthorization: Digest username=\"bob\", realm=\"test\", nonce=\""
	    + nonce + "\", uri=\"/digest/doc.html\", response=\"" + response + "\"\r\n\r\n");
    }

    @Test
    public void basicAuthenticationAsksForAndChecksThePassword() throws Exception {
	// No Authorization header: expect a 401 whose challenge names the Basic scheme and realm test.
	String r = request("GET /basic/doc.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 401 "));
	assertTrue(r, r.contains("\r\nWWW-Authenticate: Basic realm=\"test\"\r\n"));
	r = basic("bob:secret");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\nbasic doc\n"));
	assertTrue(r, basic("bob:wrong").startsWith("HTTP/1.0 401 "));
	// a user of the realm the ACL does not name
	assertTrue(r, basic("eve:evil").startsWith("HTTP/1.0 401 "));
	// A page outside the configured paths is still served without credentials.
	assertTrue(r, request("GET /index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK\r\n"));
    }

    @Test
    public void sampleRootAsksForThePasswordOfItsPrivatePage() throws Exception {
	// Goes to SampleServer's own server on the unmodified sample root, whose private page is
	// guarded by realm defaultRealm.
	String r = SampleServer.request("GET /private/ HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 401 ") && r.contains("\r\nWWW-Authenticate: Basic realm=\"defaultRealm\"\r\n"));
	r = SampleServer.request("GET /private/ HTTP/1.0\r\nAuthorization: Basic Z3Vlc3Q6Z3Vlc3Q=\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("<H1>Private</H1>"));
    }

    @Test
    public void aclGrantsThroughGroupsUnlessDeniedAndOnlyToItsHosts() throws Exception {
	// Bob gets in through group crew; eve is in the group but is refused by her deny line.
	assertTrue(basic("/crew.html", "bob:secret").startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(basic("/crew.html", "eve:evil").startsWith("HTTP/1.0 401 "));
	assertTrue(basic("/far.html", "bob:secret").startsWith("HTTP/1.0 401 "));
    }

    @Test
    public void digestAuthenticationGivesANonceAndChecksTheResponse() throws Exception {
	String r = request("GET /digest/doc.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 401 "));
	// The nonce must be exactly 32 lower-case hex digits; the captured group is reused for both
	// the right and the wrong password.
	Matcher m = Pattern.compile("\r\nWWW-Authenticate: Digest realm=\"test\", nonce=\"([0-9a-f]{32})\"\r\n").matcher(r);
	assertTrue(r, m.find());
	r = digest(m.group(1), "secret");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\ndigest doc\n"));
	assertTrue(digest(m.group(1), "wrong").startsWith("HTTP/1.0 401 "));
	// md5("other") is a well-formed 32-digit nonce that the server never issued, so it is refused
	// even with the right password.
	assertTrue(digest(md5("other"), "secret").startsWith("HTTP/1.0 401 "));
    }

    @Test
    public void realmManagementChangesTheRealmFiles() throws Exception {
	// Listings are newline-separated names; matching "test\n" avoids hits on longer names that
	// start with test.
	assertTrue(acls.listRealms().contains("test\n"));
	// Management calls return "success" or an "Error: ..." string rather than throwing; a realm
	// named ".." is refused.
	assertEquals("Error: java.lang.IllegalArgumentException: Invalid name: ..", acls.addUser("..", "ann", "cHc="));
	assertEquals("success", acls.addUser("test", "ann", "cHc="));
	// Reading the keyfile through a new PasswordFile shows that the changed password reached the
	// disk.
	assertEquals("success", acls.modifyUser("test", "ann", "bmV3"));
	assertEquals("new", new PasswordFile(new File(root, "admin/realms/test/keyfile").getPath()).getPasswd("ann"));
	assertTrue(acls.listUsers("test").contains("ann\n"));

	// The order matters: a user who is in a group can't be deleted, and a non-empty group can't be
	// deleted, so cleanup removes the member, then the group, then the user.
	assertEquals("success", acls.addGroup("test", "staff"));
	assertEquals("success", acls.addToGroup("test", "staff", "ann"));
	assertEquals("Error: No such user in realm", acls.addToGroup("test", "staff", "joe"));
	// The group file realm/<group>.grp holds one member per line.
	assertEquals("ann\n", read("admin/realms/test/staff.grp"));
	assertEquals("Error: user ann is a member of staff", acls.deleteUser("test", "ann"));
	assertEquals("Error: non-empty group", acls.deleteGroup("test", "staff"));
	assertEquals("success", acls.deleteFromGroup("test", "staff", "ann"));
	assertEquals("success", acls.deleteGroup("test", "staff"));
	assertFalse(new File(root, "admin/realms/test/staff.grp").exists());
	assertEquals("success", acls.deleteUser("test", "ann"));
	assertFalse(read("admin/realms/test/keyfile").contains("ann::"));

	// Grants for the same subject are merged into one + line with the rights joined by commas
	// (GET,POST), while the denial stays on its own - line.
	assertEquals("success", acls.addAcl("test", "editors", "User.bob=GET\n-User.bob=PUT\nUser.bob=POST\n"));
	String acl = read("admin/realms/test/editors.acl");
	assertTrue(acl, acl.contains("+User.bob=GET,POST\n") && acl.contains("-User.bob=PUT\n"));
	assertEquals(acl, acls.getAcl("test", "editors"));
	assertTrue(acls.listAcls("test").contains("editors\n"));
	// A Host. subject is refused.
	assertTrue(acls.addAcl("test", "bad", "Host.x=GET\n").startsWith("Error: "));

	// addConfig updates the in-memory AccessConfiguration, keyed by absolute file path, and also
	// writes acl.properties.
	assertEquals("success", acls.addConfig("public_html/index.html", "Basic", "test", "editors"));
	String file = new File(root, "public_html/index.html").getAbsolutePath();
	assertNotNull(acls.getAccessConfiguration().getConfig(file));
	assertTrue(read("admin/acl.properties").contains("public_html/index.html=Basic:test:editors\n"));
	assertTrue(acls.getAclConfig().contains("public_html/index.html\nBasic\ntest\neditors\n"));
	// An ACL still named by a resource configuration can't be deleted until deleteConfig removes
	// that configuration.
	assertEquals("Error: Acl is configured for resource public_html/index.html", acls.deleteAcl("test", "editors"));
	assertEquals("success", acls.deleteConfig("public_html/index.html"));
	assertNull(acls.getAccessConfiguration().getConfig(file));
	assertFalse(read("admin/acl.properties").contains("index.html"));
	assertEquals("success", acls.deleteAcl("test", "editors"));
	assertFalse(acls.listAcls("test").contains("editors\n"));
    }

    @Test
    public void aModifiedUserWhosePasswordIsRefusedKeepsTheOldOne() throws Exception {
	assertEquals("success", acls.addUser("test", "cal", "cHc="));
	// When modifyUser returns an error, both the in-memory PasswordFile and the keyfile keep the
	// old entry.
	assertTrue(acls.modifyUser("test", "cal", "a").startsWith("Error: "));
	assertEquals("pw", acls.getPasswordFile("test").getPasswd("cal"));
	assertTrue(read("admin/realms/test/keyfile").contains("cal::cHc="));
	assertEquals("success", acls.deleteUser("test", "cal"));
    }

    @Test
    public void aRefusedConfigIsNotSavedLater() throws Exception {
	// The Bogus scheme is refused; the later saveAclConfig writes the in-memory configuration,
	// which must not contain the refused entry.
	assertTrue(acls.addConfig("public_html/basic/doc.html", "Bogus", "test", "users").startsWith("Error: "));
	assertEquals("success", acls.saveAclConfig());
	assertFalse(read("admin/acl.properties").contains("doc.html"));
	assertFalse(acls.getAclConfig().contains("doc.html"));
    }

    @Test
    public void changesThatCannotBeSavedAreReportedAsErrors() throws Exception {
	File config = new File(root, "admin/acl.properties");
	File aside = new File(root, "admin/acl.properties.aside");
	// A non-empty directory now takes the place of acl.properties, so every attempt to write that
	// file fails.
	assertTrue(config.renameTo(aside) && new File(config, "x").mkdirs());
	try {
	    assertTrue(acls.addConfig("public_html/basic/doc.html", "Basic", "test", "users").startsWith("Error: "));
	    assertTrue(acls.deleteConfig("public_html/basic/doc.html").startsWith("Error: "));
	} finally {
	    // Runs even if an assertion fails: removes the child, then the directory, and renames the
	    // real file back.
	    assertTrue(new File(config, "x").delete() && config.delete() && aside.renameTo(config));
	}
	File acl = new File(root, "admin/realms/test/gone.acl");
	// A directory occupying gone.acl makes addAcl unable to write the ACL file.
	assertTrue(new File(acl, "x").mkdirs());
	assertTrue(acls.addAcl("test", "gone", "User.bob=GET\n").startsWith("Error: "));
	assertTrue(new File(acl, "x").delete() && acl.delete());
	assertEquals("success", acls.addAcl("test", "kept", "User.bob=GET\n"));
	File bak = new File(root, "admin/realms/test/kept.acl.bak");
	// With a directory standing at kept.acl.bak, deleteAcl must report an error.
	assertTrue(new File(bak, "x").mkdirs());
	assertTrue(acls.deleteAcl("test", "kept").startsWith("Error: "));
	// Cleanup also removes kept.acl, which the failed deleteAcl left in place.
	assertTrue(new File(bak, "x").delete() && bak.delete() && new File(root, "admin/realms/test/kept.acl").delete());
    }
}
