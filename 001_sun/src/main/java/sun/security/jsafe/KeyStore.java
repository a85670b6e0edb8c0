package sun.security.jsafe;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.Key;

import sun.security.ssl.CertChain;

/**
 * custom file-based key and certificate storage class
 */
public final class KeyStore
{
    private String directory;
    private RSAPrivateKey privateKey;
    private CertChain publicKey;

    /**
     * A missing library shows as false rather than an UnsatisfiedLinkError. Loading an already
     * loaded library again is harmless.
     */
    private static boolean isJSafeAvailable() {
	try {
	    System.loadLibrary("jsafe");
	    return true;
	} catch (UnsatisfiedLinkError e) {
	    return false;
	}
    }

    private static final String privateName = "privateKey";
    private static final String publicName = "certChain";

    //
    // allow users to package another key/cert
    //
    public KeyStore (Key key, CertChain certs)
    throws InvalidKeyException {
	// a key JDK 17 made (CertAndKeyGen) is taken in JSafe's form, its PKCS#8 encoding
	if (key instanceof java.security.interfaces.RSAPrivateKey)
	    key = new RSAPrivateKey (key.getEncoded ());
	// A JDK RSA private key is rebuilt from its encoding in the JSafe form, and any other key is
	// rejected. The chain is kept as given.
	if (!(key instanceof RSAPrivateKey))
	    throw new InvalidKeyException (
		"not a JSAFE RSA key, " + key
		);

	this.privateKey = (RSAPrivateKey) key;
	this.publicKey = certs;
    }

    //
    // reload this key pair from disk
    //
    public KeyStore (String filename)
    throws IOException {
	File	dir = new File (filename);
	File	f;

	// make sure JSAFE is available
	if (!isJSafeAvailable ())
	    throw new IOException ("JSAFE library unavailable");

	// load the (JSAFE) private key
	f = new File (dir, privateName);
	DataInputStream		in;
	
	in = new DataInputStream (new FileInputStream (f));
	try {
	    privateKey = new RSAPrivateKey ();
	    // A decode failure becomes an IOException; the stream is closed either way.
	    privateKey.decode (in);
	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	    throw new IOException ("corrupt RSA private key");
	} finally {
	    in.close ();
	}

	// load the certificate chain
	f = new File (dir, publicName);

	in = new DataInputStream (new FileInputStream (f));
	try {
	    // The whole file is read at once, sized by available(), which for a file stream is the
	    // bytes remaining.
	    byte der [] = new byte [in.available ()];
	    in.readFully (der);
	    publicKey = new CertChain (der);
	} finally {
	    in.close ();
	}

	// remember this, for storing it again later
	directory = filename;
    }

    //
    // store this private key, and its public certificate chain,
    // using filesystem objects as the key/certificate authority.
    //
    public void store (String filename)
    throws IOException {
	File	dir = new File (filename);
	File	f;

	// make a directory
	if (dir.exists ())
	    throw new IOException ("exists: " + filename);
	if (!dir.mkdir ())
	    throw new IOException ("can't mkdir: " + filename);

	// store the certificate chain
	f = new File (dir, publicName);

	FileOutputStream out = new FileOutputStream (f);
	out.write (publicKey.toBytes ());
	out.close ();

	// store the private key
	f = new File (dir, privateName);
	out = new FileOutputStream (f);
	try {
	    privateKey.encode (out);
	} catch (InvalidKeyException e) {
	    e.printStackTrace();
	    throw new IOException (privateKey.toString ());
	} finally {
	    out.close ();
	}

	// remember the location
	directory = filename;
    }

    public Key getPrivateKey ()
    { return privateKey; }

    public CertChain getCertChain ()
    { return publicKey; }

    public String getPath ()
    { return directory; }
}
