package sun.tools.jar;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.CodeSigner;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.zip.ZipEntry;

import sun.security.pkcs.ContentInfo;
import sun.security.pkcs.PKCS7;

/**
 * Stand-in for sun.tools.jar.JarVerifierStream of JDK 1.1, which JDK 17 lacks: reads a JAR
 * archive entry by entry on the JDK's JarInputStream, which checks the signatures, and keeps the
 * archive's PKCS7 signature blocks, each with the signature file it signs, and the signers of
 * each verified entry.
 */
public class JarVerifierStream extends JarInputStream {
    private JarEntry entry;
    private ByteArrayOutputStream block;
    private byte[] sf;
    private Vector blocks = new Vector();
    private Hashtable verified = new Hashtable();

    public JarVerifierStream(InputStream in) throws IOException {
	super(in, true);
    }

    public ZipEntry getNextEntry() throws IOException {
	entry = (JarEntry)super.getNextEntry();
	if (entry != null) {
	    String name = entry.getName().toUpperCase();
	    if (name.startsWith("META-INF/") && (name.endsWith(".SF") || name.endsWith(".RSA") || name.endsWith(".DSA")))
		block = new ByteArrayOutputStream();
	}
	return entry;
    }

    public int read(byte[] b, int off, int len) throws IOException {
	int n = super.read(b, off, len);
	if (n > 0 && block != null)
	    block.write(b, off, n);
	return n;
    }

    /**
     * Reads the rest of the entry, so that its signature is checked, and keeps its signers.
     */
    public void closeEntry() throws IOException {
	if (entry != null) {
	    byte[] b = new byte[512];
	    while (read(b, 0, b.length) != -1)
		;
	    if (block != null && entry.getName().toUpperCase().endsWith(".SF")) {
		sf = block.toByteArray();
	    } else if (block != null) {
		// a block of today's signers leaves out its signature file, which it signs: put it in
		PKCS7 p = new PKCS7(block.toByteArray());
		if (p.getContentInfo().getData() == null)
		    p = new PKCS7(p.getDigestAlgorithmIds(), new ContentInfo(sf), p.getCertificates(), p.getSignerInfos());
		blocks.addElement(p);
	    }
	    block = null;
	    CodeSigner[] signers = entry.getCodeSigners();
	    if (signers != null) {
		Vector users = new Vector();
		for (int i = 0; i < signers.length; i++) {
		    X509Certificate cert = (X509Certificate)
			signers[i].getSignerCertPath().getCertificates().get(0);
		    users.addElement(cert.getSubjectX500Principal().getName());
		}
		verified.put(entry.getName(), users);
	    }
	    entry = null;
	}
	super.closeEntry();
    }

    /**
     * The PKCS7 signature blocks of the entries read so far.
     */
    public Enumeration getBlocks() {
	return blocks.elements();
    }

    /**
     * For each verified entry read so far, the names of its signers.
     */
    public Hashtable getVerifiedSignatures() {
	return verified;
    }
}
