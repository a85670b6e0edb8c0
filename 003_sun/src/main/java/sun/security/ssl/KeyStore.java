package sun.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;

import sun.security.AuthContext;
import sun.security.jsafe.RSAPrivateKey;
import sun.security.x509.X509Cert;

/**
 * The keys of a server:  private keys, each with its certificate chain,
 * under an alias.  The store is read from and written to a stream,
 * protected by the passphrase that the authentication context gives
 * under the passphrase index; the JDK's key store does the work.
 */
public final class KeyStore
{
    private AuthContext			context;
    private Object			passphraseIndex;
    private java.security.KeyStore	keys;

    // its private keys are JSafe's, which sign through the JSafe provider
    static {
	sun.security.jsafe.Provider.install ();
    }

    public KeyStore (AuthContext context, Object passphraseIndex)
    {
	this.context = context;
	this.passphraseIndex = passphraseIndex;
	try {
	    // Loading with no stream makes an empty store; the JDK key store rejects every other call
	    // until it has been loaded.
	    keys = java.security.KeyStore.getInstance ("JKS");
	    keys.load (null, null);
	} catch (Exception e) {
	    throw new SecurityException ("key store: " + e);
	}
    }

    private char[] passphrase ()
    {
	Object	p = context.get (passphraseIndex);

	// Null when the context holds no passphrase; any other value is used through its toString().
	return p == null ? null : p.toString ().toCharArray ();
    }

    /** Reads the store; a wrong passphrase fails with an IOException. */
    public void load (InputStream in) throws IOException
    {
	try {
	    keys.load (in, passphrase ());
	} catch (GeneralSecurityException e) {
	    throw new IOException (e.toString ());
	}
    }

    public void store (OutputStream out) throws IOException
    {
	try {
	    keys.store (out, passphrase ());
	} catch (GeneralSecurityException e) {
	    throw new IOException (e.toString ());
	}
    }

    public int size () throws KeyStoreException
    {
	return keys.size ();
    }

    public Enumeration listAliases ()
    {
	try {
	    return keys.aliases ();
	} catch (KeyStoreException e) {
	    throw new SecurityException (e.toString ());
	}
    }

    /** The private key of the alias, as an RSA key of JSafe, or null. */
    public PrivateKey getPrivateKey (String alias)
	throws GeneralSecurityException
    {
	// Entries are read with the passphrase they were stored with in replaceAlias, so changing the
	// context's passphrase in between makes this fail.
	Key	key = keys.getKey (alias, passphrase ());

	if (key == null || key instanceof RSAPrivateKey)
	    return (PrivateKey) key;
	// A key of another provider is rebuilt as JSafe's from its encoding.
	return new RSAPrivateKey (key.getEncoded ());
    }

    public X509Cert[] getCertificateChain (String alias)
	throws GeneralSecurityException, IOException
    {
	Certificate	certs [] = keys.getCertificateChain (alias);

	if (certs == null)
	    return null;
	X509Cert	chain [] = new X509Cert [certs.length];
	for (int i = 0; i < certs.length; i++)
	    chain [i] = new X509Cert (certs [i].getEncoded ());
	return chain;
    }

    /** Puts the key and its chain under the alias, in place of what was there. */
    public void replaceAlias (String alias, PrivateKey key, X509Cert chain [])
	throws GeneralSecurityException
    {
	// The JDK key store takes only its own certificate objects, so each chain entry is converted
	// through its signed encoding.
	CertificateFactory cf = CertificateFactory.getInstance ("X.509");
	Certificate	certs [] = new Certificate [chain.length];

	for (int i = 0; i < chain.length; i++)
	    certs [i] = cf.generateCertificate (
		new ByteArrayInputStream (chain [i].getSignedCert ()));
	// The chain must not be null, and the key is protected with the current passphrase.
	keys.setKeyEntry (alias, key, passphrase (), certs);
    }

    public void deleteAlias (String alias) throws KeyStoreException
    {
	keys.deleteEntry (alias);
    }
}
