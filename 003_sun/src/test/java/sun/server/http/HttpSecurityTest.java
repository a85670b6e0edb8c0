/*
 * Builds one shared HTTP service in build() before any test, then sends raw requests over loopback
 * and checks status lines, challenge headers and bodies. Basic credentials are encoded here from a
 * user:password string; Digest responses are computed here from the nonce of an earlier 401
 * challenge. Every ACL case depends on the files build() writes and on the acl mappings from each
 * protected path to a scheme, realm and ACL name. Since all tests share the service, tests that
 * change its configuration or a password undo the change at the end.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.server.SampleRoot;
import sun.server.ServiceConfiguration;
import sun.server.realm.Realm;
import sun.server.realm.SharedPasswordRealm;
import sun.server.realm.RealmTest;

/**
 * The HTTP service of a copy of the sample root with ACLs enabled and a realm "test" made here:
 * users bob (secret), eve (evil), ann (ann), the group crew of eve and ann; public_html/basic and
 * public_html/digest protected for bob, crew.html for bob and the crew but eve, from loopback,
 * far.html for bob from hosts of example.invalid only, near.html too, with loopback denied POST.
 */
public class HttpSecurityTest {
    /**
     * Read at class load, before build() overwrites server.root, so restoreServerRoot can put it
     * back after all tests.
     */
    static String serverRoot = System.getProperty("server.root");
    /**
     * write() resolves names against this copy, so build() must assign it first.
     */
    static File root;
    static HttpService service;

    static void write(String name, String text) throws Exception {
	File f = new File(root, name);
	f.getParentFile().mkdirs();
	Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    }

    @BeforeClass
    public static void build() throws Exception {
	root = SampleRoot.copy();
	RealmTest.home(root);
	// Each keyfile line names a user, two colons, then a value; bob, eve and ann are the users the
	// tests sign in as.
	write("admin/realms/test/keyfile", "admin::YWRtaW4=\nbob::c2VjcmV0\neve::ZXZpbA==\nann::YW5u\n");
	// Grants GET to bob alone, so eve, a valid user of the realm, still gets 401 on /basic.
	write("admin/realms/test/users.acl", "User.bob=GET\n");
	write("admin/realms/test/crew.grp", "eve\nann\n");
	// Bob and the group crew get GET, the minus line denies eve although she is in crew, and
	// loopback gets GET; the tests expect bob and ann to pass and eve to get 401.
	write("admin/realms/test/crew.acl", "User.bob=GET\nGroup.crew=GET\n-User.eve=GET\nHost.127.0.0.1=GET\n");
	write("admin/realms/test/far.acl", "User.bob=GET\nHost.*.example.invalid=GET\n");
	// Adds a denial of POST for loopback; the tests show this does not grant GET, so bob still
	// gets 401.
	write("admin/realms/test/near.acl", "User.bob=GET\nHost.*.example.invalid=GET\n-Host.127.0.0.1=POST\n");
	write("public_html/basic/doc.html", "basic doc\n");
	write("public_html/digest/doc.html", "digest doc\n");
	write("public_html/crew.html", "crew doc\n");
	write("public_html/far.html", "far doc\n");
	write("public_html/near.html", "near doc\n");
	ServiceConfiguration conf = SampleRoot.serviceConfiguration(root);
	// Each acl property maps a path under the root to scheme:realm:ACL name.
	conf.setGroupProperties("acl", props("public_html/basic=Basic:test:users\npublic_html/digest=Digest:test:users\n"
	    + "public_html/crew.html=Basic:test:crew\npublic_html/far.html=Basic:test:far\npublic_html/near.html=Basic:test:near\n"));
	conf.setProperty("enable.acls", "true");
	// The service is built from this copy, so server.root must point at it before init.
	System.setProperty("server.root", root.getPath());
	service = new HttpService();
	service.init(conf);
    }

    static sunw.server.util.ExProperties props(String s) throws Exception {
	sunw.server.util.ExProperties p = new sunw.server.util.ExProperties();
	p.load(new java.io.ByteArrayInputStream(s.getBytes()));
	return p;
    }

    @AfterClass
    public static void restoreServerRoot() {
	SampleRoot.restoreServerRoot(serverRoot);
    }

    static String request(String request) throws Exception {
	return HttpServiceHandlerTest.request(service, request);
    }

    /**
     * Encodes userPass as given, so a value with no colon or with several colons reaches the
     * server unchanged.
     */
    static String basic(String path, String userPass) throws Exception {
	return request("GET " + path + " HTTP/1.0\r\nAuthorization: Basic "
	    + Base64.getEncoder().encodeToString(userPass.getBytes()) + "\r\n\r\n");
    }

    /**
     * Lowercase hex, two digits per byte, so an MD5 result is 32 characters.
     */
    static String md5(String s) throws Exception {
	StringBuilder b = new StringBuilder();
	for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes()))
	    b.append(String.format("%02x", x));
	return b.toString();
    }

    /**
     * Computes MD5(HA1:nonce:HA2) with HA1 = MD5(bob:test:password) and HA2 =
     * MD5(GET:/digest/doc.html), with no qop.
     */
    static String digest(String nonce, String pass) throws Exception {
	String response = md5(md5("bob:test:" + pass) + ":" + nonce + ":" + md5("GET:/digest/doc.html"));
	return request("GET /digest/doc.html HTTP/1.0\r\nAuthorization: Digest username=\"bob\", realm=\"test\", nonce=\""
	    + nonce + "\", uri=\"/digest/doc.html\", response=\"" + response + "\"\r\n\r\n");
    }

    @Test
    public void basicAuthenticationAsksForAndChecksThePassword() throws Exception {
	String r = request("GET /basic/doc.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 401 Unauthorized\r\n"));
	assertTrue(r, r.contains("\r\nWWW-Authenticate: Basic realm=\"test\"\r\n"));
	r = basic("/basic/doc.html", "bob:secret");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\nbasic doc\n"));
	assertTrue(basic("/basic/doc.html", "bob:wrong").startsWith("HTTP/1.0 401 "));
	// Credentials with no colon are refused.
	r = basic("/basic/doc.html", "bob");
	assertTrue(r, r.startsWith("HTTP/1.0 401 "));
	// a user of the realm the ACL does not name
	assertTrue(basic("/basic/doc.html", "eve:evil").startsWith("HTTP/1.0 401 "));
	// index.html has no ACL mapping, so it needs no credentials.
	assertTrue(request("GET /index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK\r\n"));
    }

    @Test
    public void digestAuthenticationGivesANonceAndChecksTheResponse() throws Exception {
	String r = request("GET /digest/doc.html HTTP/1.0\r\n\r\n");
	assertTrue(r, r.startsWith("HTTP/1.0 401 "));
	// The nonce must be 32 lowercase hex digits; each further challenge field follows a newline
	// and a tab.
	Matcher m = Pattern.compile("\r\nWWW-Authenticate: Digest realm=\"test\",\n\tnonce=\"([0-9a-f]{32})\",\n"
	    + "\tdomain=\"/digest/doc.html\",\n\tstale=false,\n\talgorithm=MD5\r\n").matcher(r);
	assertTrue(r, m.find());
	r = digest(m.group(1), "secret");
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.endsWith("\r\n\r\ndigest doc\n"));
	assertTrue(digest(m.group(1), "wrong").startsWith("HTTP/1.0 401 "));
	// A nonce the server never issued is refused even with the right password.
	assertTrue(digest(md5("other"), "secret").startsWith("HTTP/1.0 401 "));
    }

    @Test
    public void aclGrantsToItsUserAndGroupButTheRefusedUserAndOnlyToItsHosts() throws Exception {
	assertTrue(basic("/crew.html", "bob:secret").startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(basic("/crew.html", "ann:ann").startsWith("HTTP/1.0 200 OK\r\n"));
	assertTrue(basic("/crew.html", "eve:evil").startsWith("HTTP/1.0 401 "));
	assertTrue(basic("/far.html", "bob:secret").startsWith("HTTP/1.0 401 "));
	// a host denied POST only is not thereby allowed GET
	assertTrue(basic("/near.html", "bob:secret").startsWith("HTTP/1.0 401 "));
    }

    @Test
    public void accessConfigurationIsSavedAndReadBack() throws Exception {
	HttpSecurity sec = service.getHttpSecurity();
	sec.addConfig("public_html/index.html", "Basic", Realm.get("test"), "users");
	assertTrue(request("GET /index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 401 "));
	// The text holds a resources= list plus a .scheme and a .acl line for each resource.
	String config = sec.getAclConfig("test");
	assertTrue(config, config.startsWith("resources=") && config.contains(",public_html/index.html,")
	    && config.contains("\npublic_html/index.html.scheme=Basic\npublic_html/index.html.acl=users\n"));
	// addConfig also saves acl.properties in the same path=scheme:realm:acl form that build()
	// used.
	String saved = new String(Files.readAllBytes(new File(SampleRoot.serviceDir(root), "acl.properties").toPath()));
	assertTrue(saved, saved.contains("public_html/index.html=Basic:test:users\n"));
	sec.deleteConfig("public_html/index.html");
	assertTrue(request("GET /index.html HTTP/1.0\r\n\r\n").startsWith("HTTP/1.0 200 OK\r\n"));
	saved = new String(Files.readAllBytes(new File(SampleRoot.serviceDir(root), "acl.properties").toPath()));
	assertFalse(saved, saved.contains("index.html"));
    }

    @Test
    public void basicPasswordMayHoldColons() throws Exception {
	SharedPasswordRealm r = (SharedPasswordRealm) Realm.get("test");
	r.changePassword("ann", "a:n:n");
	try {
	    // Only the first colon splits user from password: "ann:a:n:n" gives password "a:n:n",
	    // while "ann:a" gives "a" and is refused.
	    assertTrue(basic("/crew.html", "ann:a:n:n").startsWith("HTTP/1.0 200 OK\r\n"));
	    assertTrue(basic("/crew.html", "ann:a").startsWith("HTTP/1.0 401 "));
	} finally {
	    // Restored so that later tests signing in as ann:ann still pass.
	    r.changePassword("ann", "ann");
	}
    }
}
