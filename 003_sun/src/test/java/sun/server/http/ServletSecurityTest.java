package sun.server.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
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

/**
 * A copy of the sample root with ACLs enabled, the certificate of its user admin in
 * admin/certificates (cert.trusted=admin), and two servlets with a codebase that read the file
 * named by their query string: Plain, a class file, and Signed, in a JAR signed by admin.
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

    /** Compiles the servlet NAME into DIR. */
    static void servlet(String name, File dir) throws Exception {
	File src = new File(codebase, name + ".java");
	Files.write(src.toPath(), ("import java.io.*; import java.servlet.http.*;\npublic class " + name
	    + " extends HttpServlet { public void service(HttpServletRequest req, HttpServletResponse res) throws IOException {\n"
	    + "res.getOutputStream().write(new FileInputStream(req.getQueryString()).readAllBytes()); } }\n").getBytes());
	run(java + "javac", "--limit-modules", "java.se", "--patch-module", "java.base=" + classes,
	    "--add-exports", "java.base/java.servlet.http=ALL-UNNAMED", "--add-exports", "java.base/java.servlet=ALL-UNNAMED",
	    "-d", dir.getPath(), src.getPath());
    }

    /** A JAR of the class NAME signed by ALIAS of the key store. */
    static String jar(String name, String alias) throws Exception {
	File jar = new File(codebase, alias + ".jar");
	try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
	    out.putNextEntry(new ZipEntry(name + ".class"));
	    out.write(Files.readAllBytes(new File(codebase, name + ".class").toPath()));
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

	servlet("Plain", new File(codebase, "plain"));
	servlet("Signed", codebase);
	ServiceConfiguration conf = SampleRoot.serviceConfiguration(root);
	conf.setProperty("enable.acls", "true");
	conf.setGroupProperties("service", HttpSecurityTest.props("cert.trusted=admin\n"));
	conf.setGroupProperties("servlets", HttpSecurityTest.props("servlet.plain.code=Plain\nservlet.plain.codebase="
	    + new File(codebase, "plain").toURI() + "\nservlet.signed.code=Signed\nservlet.signed.codebase=" + jar("Signed", "admin") + "\n"));
	conf.setGroupProperties("rules", HttpSecurityTest.props("/plain=plain\n/signed=signed\n"));
    }

    /**
     * The child process: with ServletSecurity installed and the system properties the server
     * process sets, the service of the root given answers a request to each servlet for the file
     * given.
     */
    public static void main(String[] args) throws Exception {
	try {
	    System.setSecurityManager(new ServletSecurity());
	    HttpService service = new HttpService();
	    service.init(SampleRoot.serviceConfiguration(new File(args[0])));
	    for (String servlet : new String[] { "plain", "signed" })
		System.out.println(HttpServiceHandlerTest.request(service, "GET /" + servlet + "?" + args[1] + " HTTP/1.0\r\n\r\n"));
	} finally {
	    System.exit(0);
	}
    }

    @Test
    public void unsignedServletIsRefusedAFileReadThatOneSignedByAdminMayDo() throws Exception {
	File file = new File(root, "public_html/index.html");
	Process p = new ProcessBuilder(SampleRoot.java("-Djava.security.manager=allow",
	    "--add-exports", "java.base/java.servlet.http=ALL-UNNAMED", "--add-exports", "java.base/java.servlet=ALL-UNNAMED",
	    "-Dserver.root=" + root, "-Djava.server.realm.home=" + root + "/admin/realms",
	    "-Djava.server.dir.certificate=" + root + "/admin/certificates",
	    ServletSecurityTest.class.getName(), root.getPath(), file.getPath()))
	    .redirectErrorStream(true).redirectOutput(new File(codebase, "out")).start();
	if (!p.waitFor(60, TimeUnit.SECONDS))
	    p.destroyForcibly().waitFor();
	String out = new String(Files.readAllBytes(new File(codebase, "out").toPath()), "ISO-8859-1");
	assertEquals(out, 0, p.exitValue());
	assertTrue(out, out.contains("HTTP/1.0 500 Internal Server Error\r\n")
	    && out.contains("The servlet invoked by the requested URL /plain raised an exception."));
	String log = new String(Files.readAllBytes(new File(root, "logs/web/error_log").toPath()));
	assertTrue(log, log.contains("ServletSecurityException: security.file.read: " + file));
	assertTrue(out, out.contains("\nHTTP/1.0 200 OK\r\n") && out.endsWith("\r\n\r\n" + new String(Files.readAllBytes(file.toPath())) + "\n"));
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
	String jar = jar("Signed", "bob");
	java.security.Certificate bob = certs.getCertificate(jar);
	assertNull(certs.findCertificate(bob));
	certs.addCertificate("bob", bob);
	assertEquals("bob", certs.findCertificate(bob));
	assertTrue(new String(Files.readAllBytes(new File(root, "admin/realms/servletMgrRealm/keyfile").toPath())).contains("bob::"));
	assertEquals("admin", certs.findCertificate(certs.getCertificate(new File(codebase, "admin.jar").toURI().toString())));
    }
}
