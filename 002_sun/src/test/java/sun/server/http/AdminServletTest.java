/*
 * Drives the /admin rule of a server built on a fresh copy of the sample root, which the
 * server.root property points to, through HTTP/1.0 GET requests whose query carries the category,
 * the method and its arguments. build() copies the root, creates the server and reads the nonce
 * from an unauthenticated getAuthScheme answer. admin() signs each request with that nonce and
 * strips the echoed nonce line, while lines() checks for a 200 text/plain answer and splits its
 * body. All tests share one server and one root, so rules, users and properties written by one
 * test stay visible to the next; clean() restores the property and deletes the copy.
 */
package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Remote administration through the server built from a copy of the sample root: each request
 * goes over a loopback connection to a handler from createHandler(), to the rule /admin, with
 * Digest credentials of the admin realm (user admin, password admin) in its Authorization parameter.
 */
public class AdminServletTest {
    /**
     * Shared by every test of the class, so state one test changes is seen by the others.
     */
    static HttpServer server;
    static Path root;
    /**
     * First body line of the unauthenticated getAuthScheme answer; admin() hashes it into every
     * response and expects it back as the first line of each non-empty answer.
     */
    static String nonce;
    /**
     * Value of server.root before build(), or null if it was unset; clean() puts it back.
     */
    static String oldRoot;

    @BeforeClass
    public static void build() throws Exception {
	root = SampleServer.copy();
	// setProperty returns the previous value, which is kept here so clean() can restore it.
	oldRoot = System.setProperty("server.root", root.toString());
	server = new HttpServer();
	// Fetched without credentials; the first body line is taken as it stands.
	nonce = lines("category=acls&method=getAuthScheme").get(0);
    }

    @AfterClass
    public static void clean() throws Exception {
	// A null old value means the property was absent, and setProperty rejects a null value, so the
	// property is cleared instead.
	if (oldRoot == null)
	    System.clearProperty("server.root");
	else
	    System.setProperty("server.root", oldRoot);
	// Reverse order visits children before their directory, so each directory is already empty
	// when it is deleted; failed deletes are ignored.
	Files.walk(root).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }

    /** The body lines of the answer to GET /admin?query. */
    static List<String> lines(String query) throws Exception {
	String r = SampleServer.request(server, "GET /admin?" + query + " HTTP/1.0\r\n\r\n");
	// Any other status or content type fails the test, with the whole answer as the message.
	assertTrue(r, r.startsWith("HTTP/1.0 200 OK\r\n") && r.contains("\r\nContent-Type: text/plain\r\n"));
	// The body starts after the first blank line, so all header lines are dropped.
	String body = r.substring(r.indexOf("\r\n\r\n") + 4);
	// An empty body gives an empty list, not the one empty string that split would return; lines
	// may end in CRLF or LF.
	return Arrays.asList(body.isEmpty() ? new String[0] : body.split("\r?\n"));
    }

    static String md5(String s) throws Exception {
	// ISO-8859-1 maps each char up to 0xFF to exactly one byte.
	byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("ISO-8859-1"));
	// Sign 1 makes BigInteger read the 16 digest bytes as unsigned, and %032x pads with leading
	// zeros, so a digest starting with byte 0x0a prints as 0a... and never shrinks below 32 hex
	// digits.
	return String.format("%032x", new BigInteger(1, d));
    }

    /** The answer to an admin request of user with password (Digest credentials). */
    static List<String> admin(String user, String password, String query) throws Exception {
	// Digest response for a fixed method and URI: MD5 of HA1:nonce:HA2, where HA1 hashes
	// user:adminRealm:password and HA2 hashes GET:/admin, so a wrong password changes HA1 and
	// therefore the response.
	String response = md5(md5(user + ":adminRealm:" + password) + ":" + nonce + ":" + md5("GET:/admin"));
	// URL-encoding below turns the quotes, spaces and commas of this header into % escapes, so the
	// whole value fits in one query parameter.
	String auth = "Digest username=\"" + user + "\", realm=\"adminRealm\", nonce=\"" + nonce
	    + "\", uri=\"/admin\", response=\"" + response + "\"";
	List<String> l = lines(query + "&Authorization=" + URLEncoder.encode(auth, "ISO-8859-1"));
	if (l.isEmpty())	// security answers nothing
	    return l;
	// Every non-empty answer starts with the nonce; it is removed so the tests compare only the
	// status and data lines.
	assertEquals(nonce, l.get(0));
	return l.subList(1, l.size());
    }

    static List<String> admin(String query) throws Exception {
	return admin("admin", "admin", query);
    }

    static String file(String name) throws Exception {
	// Reads the saved properties file from the copied root, which shows that a change reached disk
	// and not only memory.
	return new String(Files.readAllBytes(root.resolve(name)), "ISO-8859-1");
    }

    @Test
    public void serverTuningIsSetSavedAndReadBack() throws Exception {
	// getBasic answers a status line, then the transport, port, welcome file and a flag.
	assertEquals(Arrays.asList("success", "tcp", "8080", "index.html", "on"),
	    admin("category=server&method=getBasic"));
	assertEquals(Arrays.asList("success"), admin("category=server&method=flushCache"));
	assertEquals(Arrays.asList("success"), admin("category=server&method=set&server.backlog=7&welcome=start.html"));
	List<String> l = admin("category=server&method=get");
	assertEquals("success", l.get(0));
	assertEquals(Arrays.asList("8080", "start.html", "on", "7"), l.subList(4, 8));
	assertTrue(file("admin/httpd.properties").contains("welcome=start.html"));
	// A negative timeout is refused with a single error line and no success status.
	assertEquals(Arrays.asList("Error: Not a positive integer number"),
	    admin("category=server&method=set&server.timeout=-1"));
    }

    @Test
    public void rulesAndAliasesAreAddedSavedAndRemoved() throws Exception {
	assertEquals(Arrays.asList("success"), admin("category=rules&method=add&virtualPath=/files&realPath=file"));
	List<String> l = admin("category=rules&method=get");
	// get lists each virtual path followed by its real path, so the value sits right after its
	// key.
	assertEquals("file", l.get(l.indexOf("/files") + 1));
	assertTrue(file("admin/rules.properties").contains("/files=file"));
	assertEquals(Arrays.asList("success"), admin("category=rules&method=remove&virtualPath=/files"));
	// Once removed, the path appears nowhere among the listed lines.
	assertFalse(admin("category=rules&method=get").contains("/files"));

	assertEquals(Arrays.asList("success"), admin("category=aliases&method=add&virtualPath=/docs&realPath=public_html"));
	l = admin("category=aliases&method=get");
	assertEquals("public_html", l.get(l.indexOf("/docs") + 1));
	assertTrue(file("admin/aliases.properties").contains("/docs=public_html"));
	assertEquals(Arrays.asList("success"), admin("category=aliases&method=remove&virtualPath=/docs"));
	assertFalse(admin("category=aliases&method=get").contains("/docs"));
    }

    @Test
    public void aclsUsersAndGroupsAreChangedAndListed() throws Exception {
	// Under credentials, getAuthScheme answers success and then the same nonce build() read.
	assertEquals(Arrays.asList("success", nonce), admin("category=acls&method=getAuthScheme"));
	assertTrue(admin("category=acls&method=listRealms").contains("adminRealm"));
	assertEquals(Arrays.asList("success", "+User.admin=GET,POST"),
	    admin("category=acls&method=showAcl&realm=adminRealm&aclName=adminAcl"));
	assertEquals(Arrays.asList("success"), admin("category=acls&method=addGroup&realm=adminRealm&group=staff"));
	assertEquals(Arrays.asList("success"), admin("category=acls&method=addToGroup&realm=adminRealm&group=staff&user=admin"));
	// The staff group created above now holds exactly the admin user.
	assertEquals(Arrays.asList("success", "admin"), admin("category=acls&method=listMembers&realm=adminRealm&group=staff"));
	assertEquals(Arrays.asList("success", "staff"), admin("category=acls&method=listGroups&realm=adminRealm"));
	// Deleting adminAcl is refused with an error line and no status line.
	assertEquals(Arrays.asList("Error: adminAcl should not be deleted."),
	    admin("category=acls&method=deleteAcl&realm=adminRealm&aclName=adminAcl"));
	assertEquals(Arrays.asList("Error: Invalid realm: nowhere"), admin("category=acls&method=listUsers&realm=nowhere"));
    }

    @Test
    public void wrongPasswordAndUserOutsideTheAdminAclAreRefused() throws Exception {
	// A wrong password still gets an answer, with status failure and an error line, and the change
	// is not applied.
	List<String> l = admin("admin", "wrong", "category=server&method=set&welcome=x.html");
	assertEquals("failure", l.get(0));
	assertTrue(l.get(1), l.get(1).startsWith("Error: ") && l.get(1).contains("Wrong password"));
	// The rejected welcome value must not reach the properties file.
	assertFalse(file("admin/httpd.properties").contains("welcome=x.html"));

	// bob is added to the realm but not to adminAcl, which grants only User.admin, so his request
	// below is refused for access and not for his password.
	assertEquals(Arrays.asList("success"), admin("category=acls&method=addUser&realm=adminRealm&user=bob&password=Ym9i"));
	assertTrue(admin("category=acls&method=listUsers&realm=adminRealm").contains("bob"));
	assertEquals(Arrays.asList("failure", "Error: User bob not allowed access"),
	    admin("bob", "bob", "category=logs&method=get"));
    }

    @Test
    public void unknownMethodOrCategoryIsAnsweredWithItsError() throws Exception {
	// Unknown input takes three paths: an unknown acls method gives one error line, mime names the
	// failing method on a second line, and an unknown category answers failure followed by the
	// message.
	assertEquals(Arrays.asList("Error: bogus: No such method"), admin("category=acls&method=bogus"));
	assertEquals(Arrays.asList("Error: Unknown Method", "AdminServlet.modifyMime: Unknown method: bogus"),
	    admin("category=mime&method=bogus"));
	assertEquals(Arrays.asList("failure", "AdminServlet.service: Unknown category: bogus"), admin("category=bogus&method=get"));
    }

    @Test
    public void logsMimeAndServletsAreChangedAndReadBack() throws Exception {
	// get lists each log's path and then its level; only the access log changes to 2, and the
	// others stay 0.
	assertEquals(Arrays.asList("success"), admin("category=logs&method=set&access.log.level=2"));
	assertEquals(Arrays.asList("success", "logs/access_log", "2", "logs/error_log", "0", "logs/event_log", "0"),
	    admin("category=logs&method=get"));

	assertEquals(Arrays.asList("success"), admin("category=mime&method=add&extension=xyz&mimeType=text/x-xyz"));
	List<String> l = admin("category=mime&method=get");
	// get lists each extension followed by its MIME type.
	assertEquals("text/x-xyz", l.get(l.indexOf("xyz") + 1));
	assertTrue(file("admin/mime.properties").contains("xyz=text/x-xyz"));

	assertEquals(Arrays.asList("success"),
	    admin("category=servlets&method=load&name=files&code=sun.server.http.FileServlet&initLoad=on"));
	l = admin("category=servlets&method=get");
	int i = l.indexOf("files");
	// Starting at its name, each servlet takes six lines: class, location, arguments, load state,
	// and whether it loads at start (initLoad=on gives Yes).
	assertEquals(Arrays.asList("files", "sun.server.http.FileServlet", "local", "No arguments", "Servlet not loaded", "Yes"),
	    l.subList(i, i + 6));
	assertTrue(file("admin/servlets.properties").contains("files.code=sun.server.http.FileServlet"));
	assertEquals(Arrays.asList("success"), admin("category=servlets&method=remove&name=files"));
	assertFalse(admin("category=servlets&method=get").contains("files"));
    }

    @Test
    public void monitoringCertificatesAndSecurityAnswer() throws Exception {
	// Monitoring answers carry no status line, so the count is the first line; the second read is
	// exactly one higher because the request that read it counts as well.
	int total = Integer.parseInt(admin("category=serverMonitoring&name=TotalRequests").get(0));
	assertEquals(total + 1, Integer.parseInt(admin("category=serverMonitoring&name=TotalRequests").get(0)));
	assertEquals(Arrays.asList("success", "http://127.0.0.1/site.cert"),
	    admin("category=certificates&certURL=http://127.0.0.1/site.cert"));
	// With credentials the security category answers an empty body, which admin() returns without
	// the nonce check.
	assertTrue(admin("category=security&method=get").isEmpty());
	assertEquals(3, lines("category=security&method=get").size());	// without credentials: refused
    }

    @Test
    public void proxySettingsAreSetSavedAndReadBack() throws Exception {
	// Before set, the proxy is disabled and the cache path is empty; only the first three lines
	// are compared.
	assertEquals(Arrays.asList("success", "false", ""), admin("category=proxy&method=getProxyCache").subList(0, 3));
	assertEquals(Arrays.asList("success"),
	    admin("category=proxy&method=set&enable.proxy=true&HttpProxyHost=127.0.0.1&HttpProxyPort=3128&LocalHost=*.local&DiskCachePath=cache"));
	assertEquals(Arrays.asList("success", "true", "false", "127.0.0.1", "3128", "", "8080"),
	    admin("category=proxy&method=getProxyConfig"));
	assertEquals(Arrays.asList("success", "*.local"), admin("category=proxy&method=getLocalHosts"));
	// The DiskCachePath given to set above comes back as the third line of getProxyCache.
	assertEquals("cache", admin("category=proxy&method=getProxyCache").get(2));
	assertTrue(file("admin/proxy.properties").contains("HttpProxyHost=127.0.0.1"));
    }

    @Test
    public void siteCertificateIsMadeStoredAndDescribed() throws Exception {
	// haveCert answers success, then yes or no, then success again.
	assertEquals(Arrays.asList("success", "no", "success"), admin("category=siteCertificate&method=haveCert"));
	assertEquals(Arrays.asList("success"),
	    admin("category=siteCertificate&method=genCert&keysize=512&unit=Web&org=Example&country=US"));
	assertEquals(Arrays.asList("success", "yes", "success"), admin("category=siteCertificate&method=haveCert"));
	List<String> l = admin("category=siteCertificate&method=getCert");
	// getCert lists the host name of this machine, then organization, unit, country and a
	// description of the key.
	assertEquals(Arrays.asList("success", InetAddress.getLocalHost().getHostName(), "Example", "Web", "US",
	    "Export Security RSA Key (512 bits)"), l.subList(0, 6));
	SimpleDateFormat date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);
	assertEquals(90 * 86400000L, date.parse(l.get(7)).getTime() - date.parse(l.get(6)).getTime());
	assertTrue(l.get(8), l.get(8).matches("([0-9A-F]{2} ){16}"));
	assertEquals("success", l.get(10));
	// An empty organization makes genCert answer failure.
	assertEquals(Arrays.asList("failure", "Cannot create site certificate"),
	    admin("category=siteCertificate&method=genCert&keysize=512&unit=Web&org=&country=US"));
    }
}
