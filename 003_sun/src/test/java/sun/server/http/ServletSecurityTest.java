package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.tools.keytool.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;
import sun.server.SampleRoot;
import sun.server.ServiceConfiguration;
import sun.server.realm.IdentityMap;
import sun.server.realm.RealmTest;
import sun.server.security.CertificateManager;
import sun.server.security.ServletSecurity;
import sun.server.security.ServletSecurityException;
import sunw.server.util.ExProperties;

/**
 * A copy of the sample root with ACLs enabled, the certificate of its user admin in
 * admin/certificates (cert.trusted=admin), and servlets with a codebase that read the file
 * named by their query string: Plain, a class file, Signed, in a JAR signed by admin, and
 * pkg.Signed, in a package in another JAR signed by admin; and Resolve, a class file that writes
 * the address of the host its query string names.
 */
public class ServletSecurityTest {
    static String serverRoot = System.getProperty("server.root");
    static String java = System.getProperty("java.home") + "/bin/";
    static File root, codebase;
    static String classes;

    static void run(String... command) throws Exception {
	Process p = new ProcessBuilder(command).inheritIO().start();
	assertEquals(String.join(" ", command), 0, p.waitFor());
    }

    static final String READ = "new FileInputStream(q).readAllBytes()";

    /** Compiles the servlet NAME ([package.]class) into DIR; it writes the bytes WRITE gives of its query string q. */
    static void servlet(String name, String write, File dir) throws Exception {
	int dot = name.lastIndexOf('.');
	File src = new File(dir, name.substring(dot + 1) + ".java");
	Files.write(src.toPath(), ((dot < 0 ? "" : "package " + name.substring(0, dot) + ";\n")
	    + "import java.io.*; import java.servlet.http.*;\npublic class " + name.substring(dot + 1)
	    + " extends HttpServlet { public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
	    + "String q = req.getQueryString(); res.getOutputStream().write(" + write + "); } }\n").getBytes());
	run(java + "javac", "--limit-modules", "java.se", "--patch-module", "java.base=" + classes,
	    "--add-exports", "java.base/java.servlet.http=ALL-UNNAMED", "--add-exports", "java.base/java.servlet=ALL-UNNAMED",
	    "-d", dir.getPath(), src.getPath());
    }

    /** The JAR codebase/FILE.jar of the class NAME of DIR, signed by ALIAS of the key store. */
    static String jar(String file, File dir, String name, String alias) throws Exception {
	File jar = new File(codebase, file + ".jar");
	String entry = name.replace('.', '/') + ".class";
	try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
	    out.putNextEntry(new ZipEntry(entry));
	    out.write(Files.readAllBytes(new File(dir, entry).toPath()));
	}
	run(java + "jarsigner", "-keystore", codebase + "/keys", "-storepass", "secret", jar.getPath(), alias);
	return jar.toURI().toString();
    }

    @BeforeClass
    public static void build() throws Exception {
	classes = SampleRoot.dir(ServletSecurity.class);
	root = SampleRoot.copy();
	RealmTest.home(root);
	codebase = new File(root, "codebase");
	new File(codebase, "plain").mkdirs();
	KeyStore keys = KeyStore.getInstance("PKCS12");
	keys.load(null, null);
	for (String alias : new String[] { "admin", "bob" }) {
	    CertAndKeyGen gen = new CertAndKeyGen("RSA", "SHA256withRSA");
	    gen.generate(2048);
	    keys.setKeyEntry(alias, gen.getPrivateKey(), "secret".toCharArray(),
		new java.security.cert.Certificate[] { gen.getSelfCertificate(new X500Name("CN=" + alias), 86400) });
	}
	keys.store(new FileOutputStream(new File(codebase, "keys")), "secret".toCharArray());
	File certs = new File(root, "admin/certificates");
	certs.mkdir();
	IdentityMap admin = new IdentityMap("admin", new X509Cert(keys.getCertificate("admin").getEncoded()), null, certs.getPath());
	admin.addIdentity(admin);

	servlet("Plain", READ, new File(codebase, "plain"));
	servlet("Resolve", "java.net.InetAddress.getByName(q).getHostAddress().getBytes()", new File(codebase, "plain"));
	servlet("Signed", READ, codebase);
	new File(codebase, "packaged").mkdir();
	servlet("pkg.Signed", READ, new File(codebase, "packaged"));
	ServiceConfiguration conf = SampleRoot.serviceConfiguration(root);
	conf.setProperty("enable.acls", "true");
	conf.setGroupProperties("service", HttpSecurityTest.props("cert.trusted=admin\n"));
	conf.setGroupProperties("servlets", HttpSecurityTest.props("servlet.plain.code=Plain\nservlet.plain.codebase="
	    + new File(codebase, "plain").toURI() + "\nservlet.signed.code=Signed\nservlet.signed.codebase=" + jar("admin", codebase, "Signed", "admin")
	    + "\nservlet.resolve.code=Resolve\nservlet.resolve.codebase=" + new File(codebase, "plain").toURI()
	    + "\nservlet.packaged.code=pkg.Signed\nservlet.packaged.codebase=" + jar("packaged", new File(codebase, "packaged"), "pkg.Signed", "admin") + "\n"));
	conf.setGroupProperties("rules", HttpSecurityTest.props("/plain=plain\n/signed=signed\n/resolve=resolve\n/packaged=packaged\n"));
    }

    /**
     * The child process: with ServletSecurity installed and the system properties the server
     * process sets, the service of the root given (args[0]) answers a request to each servlet
     * named after it with the query string args[1].
     */
    public static void main(String[] args) throws Exception {
	try {
	    System.setSecurityManager(new ServletSecurity());
	    HttpService service = new HttpService();
	    service.init(SampleRoot.serviceConfiguration(new File(args[0])));
	    for (int i = 2; i < args.length; i++)
		System.out.println(HttpServiceHandlerTest.request(service, "GET /" + args[i] + "?" + args[1] + " HTTP/1.0\r\n\r\n"));
	} finally {
	    System.exit(0);
	}
    }

    /** What the child process, run on the root with the query string QUERY and the SERVLETS, writes. */
    static String child(String query, String... servlets) throws Exception {
	List<String> cmd = SampleRoot.java("-Djava.security.manager=allow",
	    "--add-exports", "java.base/java.servlet.http=ALL-UNNAMED", "--add-exports", "java.base/java.servlet=ALL-UNNAMED",
	    "-Dserver.root=" + root, "-Djava.server.realm.home=" + root + "/admin/realms",
	    "-Djava.server.dir.certificate=" + root + "/admin/certificates",
	    ServletSecurityTest.class.getName(), root.getPath(), query);
	cmd.addAll(List.of(servlets));
	Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(codebase, "out")).start();
	if (!p.waitFor(60, TimeUnit.SECONDS))
	    p.destroyForcibly().waitFor();
	String out = new String(Files.readAllBytes(new File(codebase, "out").toPath()), "ISO-8859-1");
	assertEquals(out, 0, p.exitValue());
	return out;
    }

    @Test
    public void unsignedServletIsRefusedAFileReadThatOneSignedByAdminMayDo() throws Exception {
	File file = new File(root, "public_html/index.html");
	String out = child(file.getPath(), "plain", "signed");
	assertTrue(out, out.contains("HTTP/1.0 500 Internal Server Error\r\n")
	    && out.contains("The servlet invoked by the requested URL /plain raised an exception."));
	String log = new String(Files.readAllBytes(new File(root, "logs/web/error_log").toPath()));
	assertTrue(log, log.contains("ServletSecurityException: security.file.read: " + file));
	assertTrue(out, out.contains("\nHTTP/1.0 200 OK\r\n") && out.endsWith("\r\n\r\n" + new String(Files.readAllBytes(file.toPath())) + "\n"));
    }

    /** A signed servlet in a package is found in its JAR and may read what its signer may. */
    @Test
    public void signedServletInAPackageMayReadAFile() throws Exception {
	File file = new File(root, "public_html/index.html");
	String out = child(file.getPath(), "packaged");
	assertTrue(out, out.contains("\nHTTP/1.0 200 OK\r\n") && out.endsWith("\r\n\r\n" + new String(Files.readAllBytes(file.toPath())) + "\n"));
    }

    /** A servlet may look up a host other than that of its codebase. */
    @Test
    public void servletResolvesAHostName() throws Exception {
	String out = child("localhost", "resolve");
	assertTrue(out, out.contains("\nHTTP/1.0 200 OK\r\n") && out.endsWith("\r\n\r\n127.0.0.1\n"));
    }

    /**
     * Servlet code, here a proxy class of another class loader, may not create a class loader; the
     * JDK's code may, in a privileged block below it, as its reflection does after a dozen
     * certificate decodes.
     */
    @Test
    public void classLoaderIsRefusedToServletCodeButNotToAPrivilegedBlockBelowIt() {
	ServletSecurity security = new ServletSecurity();
	ClassLoader servletLoader = new ClassLoader(ClassLoader.getSystemClassLoader()) {};
	Runnable privileged = (Runnable) Proxy.newProxyInstance(servletLoader, new Class[] { Runnable.class }, (proxy, method, args) ->
	    AccessController.doPrivileged((PrivilegedAction<Object>) () -> { security.checkCreateClassLoader(); return null; }));
	privileged.run();
	Runnable direct = (Runnable) Proxy.newProxyInstance(servletLoader, new Class[] { Runnable.class }, (proxy, method, args) -> {
	    security.checkCreateClassLoader(); return null; });
	try {
	    direct.run();
	    fail();
	} catch (ServletSecurityException e) {
	}
    }

    @AfterClass
    public static void restore() {
	System.clearProperty("java.server.dir.certificate");
	SampleRoot.restoreServerRoot(serverRoot);
    }

    @Test
    public void signedServletJarIsMappedToItsUser() throws Exception {
	System.setProperty("java.server.dir.certificate", root + "/admin/certificates");
	System.setProperty("server.root", root.getPath());
	HttpService service = new HttpService();
	service.init(SampleRoot.serviceConfiguration(root));
	CertificateManager certs = ((HttpServiceParameters) service.getServiceParameters()).getCertificateManager();
	String jar = jar("bob", codebase, "Signed", "bob");
	java.security.Certificate bob = certs.getCertificate(jar);
	assertNull(certs.findCertificate(bob));
	certs.addCertificate("bob", bob);
	assertEquals("bob", certs.findCertificate(bob));
	assertTrue(new String(Files.readAllBytes(new File(root, "admin/realms/servletMgrRealm/keyfile").toPath())).contains("bob::"));
	assertEquals("admin", certs.findCertificate(certs.getCertificate(new File(codebase, "admin.jar").toURI().toString())));
	certs.removeCertificate("bob");
	assertNull(certs.findCertificate(bob));
    }

    /** Without cert.trusted, a certificate added is mapped to its user. */
    @Test
    public void certificateIsAddedWhereNoUserIsTrusted() throws Exception {
	File dir = new File(root, "admin/certificates-untrusted");
	dir.mkdir();
	System.setProperty("java.server.dir.certificate", dir.getPath());
	CertificateManager certs = new CertificateManager();
	certs.load(new ExProperties());
	KeyStore keys = KeyStore.getInstance("PKCS12");
	keys.load(new FileInputStream(new File(codebase, "keys")), "secret".toCharArray());
	X509Cert cert = new X509Cert(keys.getCertificate("bob").getEncoded());
	certs.addCertificate("carol", cert);
	assertEquals("carol", certs.findCertificate(cert));
    }
}
