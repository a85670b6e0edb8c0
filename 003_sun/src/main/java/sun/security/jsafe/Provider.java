package sun.security.jsafe;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Security;
import java.util.Hashtable;

/**
 * This provider encapsulates all of the JSafe algorithms and
 * engines.
 *
 * <P>This provider also includes the isAvailable call, which reports
 * whether the JSafe library can be loaded.
 */
public final class Provider extends java.security.Provider 
{
    private static String info = "JavaServer version";

    /**
     * Returns true iff the JSafe provider appears to be installed.
     */
    public static boolean isAvailable() 
    {
	// The library load is tried once. Success or failure is cached for every later call.
	if (!didJSafeTest) {
	    try {
		System.loadLibrary("jsafe");
		isJSafeAvailable = true;
	    } catch (UnsatisfiedLinkError e) {
		isJSafeAvailable = false;
	    }
	    didJSafeTest = true;
	}
	return isJSafeAvailable;
    }

    /**
     * Installs the JSafe provider, if the library is available.
     * It's only installed once, even if it was successfully installed
     * and this call is made repeatedly.
     *
     * @return true iff the JSafe provider was installed.
     */
    public static boolean install() 
    {
	if (!isAvailable())
	    return false;

	if (!isInstalled) {
	    // Position 1 puts JSafe ahead of all other providers, so lookups by algorithm name find
	    // its entries first.
	    Security.insertProviderAt(new Provider(), 1);
	    isInstalled = true;
	}
	return true;
    }


    // Constructor is private so that instances are only made by install().
    private Provider() 
    {
	super ("JSafe", 1.0, info );

	// Uses super.put because this class's own put() always throws.
	super .put ("Alg.Alias.Signature.OID:1.2.840.113549.1.1.2",
		 "MD2withRSA");
	super .put ("Alg.Alias.Signature.OID:1.2.840.113549.1.1.4",
		 "MD5withRSA");

	super .put ("Signature.MD2withRSA", 
		 "sun.security.jsafe.MD2RSA");
	super .put ("Signature.MD5withRSA",
		 "sun.security.jsafe.MD5RSA");

	// Makes RSA keys iff passed an RSA spec
	super .put ("KeyPairGenerator.RSA",
		 "sun.security.jsafe.RSAKeyGen");

	// Register the RSA key parsers in the SUN provider itself,
	// rather than creating our own updated copy.
	Hashtable suntable = Security.getProvider("SUN");
	// getProvider returns null when no provider named SUN is installed, and this put would then
	// throw NullPointerException.
	suntable.put("PublicKey.X.509.RSA",
		 "sun.security.jsafe.RSAPublicKey");

	suntable.put("PrivateKey.PKCS#8.RSA",
		 "sun.security.jsafe.RSAPrivateKey");

    }

    /**
     * Every mutator and every load or save throws, so the entries set in the constructor cannot be
     * changed afterwards.
     */
    public synchronized void clear() 
    {
	noModify();
    }

    public synchronized void load(InputStream inStream) 
    {
	noSave();
    }

    public synchronized Object put(Object key, Object value) 
    {
	noModify();
	return null;
    }

    public synchronized void remove() 
    {
	noModify();
    }

    public synchronized void save(OutputStream out, String comments) 
    {
	noSave();
    }

    private void noModify()
    {
	throw new SecurityException ("Won't modify security provider");
    }

    private void noSave()
    {
	throw new SecurityException (
		"Won't save/restore security provider");
    }


    // Class fields ... 

    private static boolean didJSafeTest;
    /**
     * Both flags start false and are set only by isAvailable() and install().
     */
    private static boolean isJSafeAvailable;
    private static boolean isInstalled;
}
