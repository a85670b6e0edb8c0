package sun.security.ssl;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.security.PrivateKey;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import sun.security.AuthContext;
import sun.security.TrustDecider;
import sun.security.VeriSign;
import sun.security.x509.X509Cert;
import sun.server.ConfigurationException;
import sun.server.ConnectionEndpoint;
import sun.server.ServiceConfiguration;

/**
 * Server endpoint for SSL connections
 *
 */
public 
class SSLEndpoint extends ConnectionEndpoint implements TrustDecider
{
    private AuthContext	authContext = AuthContext.getDefault();
    private X509Cert	myCert;

    static private final String propPrefix = "sun.security.ssl.SSLEndpoint.";

    /*
     * Property "sun.security.ssl.SSLEndpoint.clientAuth"
     * Optional property describing whether client authentication is required
     */
    public static final String authPropName = propPrefix + "clientAuth";
    // default value false
    private static final String DEFAULT_AUTH = "false";

    /*
     * Property "sun.security.ssl.SSLEndpoint.trustedCAs"
     * Optional property of trusted CAs used for client authentication when
     * "sun.security.ssl.SSLEndpoint.clientAuth" is true
     */
    public static final String trustedPropName = propPrefix + "trustedCAs";
    // default is empty
    private static final String DEFAULT_TRUSTED = "";

    protected ServerSocket getServerSocket(
	String hostIP, 
	int port,
	int queueSize,
	ServiceConfiguration config)
	throws IOException, ConfigurationException, SSLException
    {
	String[] enabledCipherSuites;
	int index;

	// Only "*" is accepted; any specific host address raises ConfigurationException.
	if (!hostIP.equals("*"))
	    throw new ConfigurationException("can't create bound server sockets yet");

	Properties props = properties;

	// Now get the authcontext info

	try {

	    KeyStore        keystore = null;
	    java.io.FileInputStream fis = null;

	    keystore = new KeyStore(authContext,
				    AuthContext.getPassphraseIndex());
	    
	    String keystoreLocation = config.getProperty("keystore.location");
	    String userkey          = config.getProperty("process.key");

	    // This SSLException is rethrown by the catch below, so a missing keystore location or
	    // process.key stops socket creation.
	    if (keystoreLocation == null || userkey == null) {
		throw new SSLException("Incorrect security.properties file.");
	    } 
	    
	    fis = new java.io.FileInputStream(keystoreLocation);
	    
	    try {
		keystore.load(fis);
	    } catch (IOException e) {
		// Any IOException from load is reported as a passphrase error.
		throw new SSLException("Incorrect passphrase.");
	    }
	    
	    PrivateKey privkey;
	    X509Cert[]    chain;

	    String name = config.getProperty("process.key");
	    
	    // An empty process.key falls back to the alias "ssl-RSA-default".
	    if (name == null || name.equals(""))
		name = "ssl-RSA-default"; // XXX
	    
	    privkey = keystore.getPrivateKey(name);
	    chain   = keystore.getCertificateChain(name);
	    
	    // Both the key and the chain are required. myCert stays null unless both are found, and it
	    // is the first entry of the chain.
	    if (privkey != null && chain != null) {
		authContext.put(AuthKeys.privateRSA, privkey);
		authContext.put(AuthKeys.chainRSA, new CertChain(chain));
		myCert = chain[0];
	    }
	    
	    // XXX No alias

	    privkey = keystore.getPrivateKey(name);
	    chain   = keystore.getCertificateChain(name);
	    
	    // The same alias also fills the DSS key and chain slots.
	    if (privkey != null && chain != null) {
		authContext.put(AuthKeys.privateDSS, privkey);
		authContext.put(AuthKeys.chainDSS, new CertChain(chain));
	    }
	} catch (SSLException e) {
	    // Only SSLException propagates. Any other failure, such as a missing keystore file, is
	    // dropped and the socket is still created.
	    throw e;
	} catch (Exception e) {
	    // other keystore problems are ignored; the socket is created anyway
	}

	// See if we're asking for client Auth

	boolean clientAuth = false;

	String cauth = props.getProperty(authPropName, DEFAULT_AUTH);
	// Only "true", in any letter case, turns on client authentication.
	if (cauth != null && cauth.equalsIgnoreCase("true")) {
	    clientAuth = true;
	    // This endpoint becomes the trust decider, so client chains are judged by isTrustedFor().
	    authContext.setTrustDecider(this);
	    // This should be handled by the authcontext shouldn't it?
	    props.getProperty(trustedPropName, DEFAULT_TRUSTED);
	}

	String ecs  = config.getProperty("enabled.ciphersuites");

	if (ecs != null) {
	    Vector           ecsv = new Vector();
	    
	    int st = 0;
	    // Splits on commas without trimming, and keeps empty entries: "A,,B" gives "A", "", "B".
	    while ((index = ecs.indexOf(",", st)) != -1) {
		ecsv.addElement(ecs.substring(st, index));
		st = index + 1;
	    }
	    
	    ecsv.addElement(ecs.substring(st, ecs.length()));
	    
	    enabledCipherSuites = new String[ecsv.size()];
	    
	    int j = 0;
	    
	    Enumeration e = ecsv.elements();
	    
	    while (e.hasMoreElements()) {
		enabledCipherSuites[j++] = (String) e.nextElement();
	    }
	    
	} else {
	    enabledCipherSuites = getDefaultCipherSuites();
	}
	
	SSLServerSocket ssock = new SSLServerSocket(port, queueSize,
						    authContext);
	ssock.setEnabledCipherSuites(enabledCipherSuites);
	ssock.setNeedClientAuth(clientAuth);
	return ssock;
    }

    /*
     *  Return the Vector of config options that must be provided by the user.
     */
    public Vector getCriticalKeys() {
	return super.getCriticalKeys();
	// Client auth and timeouts are currently not required.
    }

    /*
     *  Return the Vector of config options that can be specified by the user.
     */
    public Vector getDescriptorKeys() {
	Vector v = super.getDescriptorKeys();

	v.addElement(authPropName);
	return v;
    }

    /*
     * Get the default value for the specified descriptor key, or null if
     * no default is given.
     */
    public Object getDefault(Object key) {
	if (key instanceof String) {
	    String strKey = (String)key;
	    if (key.equals(authPropName)) {
		return DEFAULT_AUTH;
	    } else if (key.equals(trustedPropName)) {
		return DEFAULT_TRUSTED;
	    }
	}
	return super.getDefault(key);
    }

    public boolean isTrustedFor(X509Cert[] certs, String whatFor) {
	
	// Only the uses "sslv3" and "channel" can be trusted.
	if (!whatFor.equals("sslv3") && !whatFor.equals("channel"))
	    return false;

	// Scan the chain, check each element against the trusted list
    	// Make sure to check the whole chain against the VeriSign list,
	// or some hacker could sneak us!
	// Start at the top of the chain

	for (int i = certs.length - 1; i >= 1; i--) {
	    // Scans from the top of the chain down to index 1. The leaf certs[0] is never an anchor
	    // itself, so a one-element chain is never trusted.
	    if (certs[i].equals(myCert) && chainSignedUpTo(certs, i))
		return true;
	    
	    try {
		X509Cert v = VeriSign.getCert(certs[i].getSubjectName());
		if (v != null && certs[i].equals(v)
			&& chainSignedUpTo(certs, i))
		    return true;
	    } catch (IOException e) {
		// A lookup failure skips only this index; the scan continues downward.
		continue;
	    }

	    // XXX Should we put the generic "trust me" stuff here?
	}
	
	return false;
    }

    /*
     * Checks that each certificate below index "top" is signed by the
     * key of the certificate right above it in the chain.
     */
    private static boolean chainSignedUpTo(X509Cert[] certs, int top) {
	try {
	    // With top = 2, this checks certs[1] against the key of certs[2], then certs[0] against
	    // the key of certs[1]. Any exception means false.
	    for (int k = top; k >= 1; k--)
		certs[k - 1].verify(certs[k].getPublicKey());
	} catch (Exception e) {
	    return false;
	}
	return true;
    }

    public X509Cert[] getAcceptedCAs(String whatFor) {
	X509Cert[] ret = new X509Cert[1];
	// The only accepted CA is this server's own certificate, which is null if no RSA key and chain
	// were loaded.
	ret[0] = myCert;
	return ret;
    }

    public String[] getSupportedCipherSuites()
    {
	return sun.security.ssl.SSLSocket.getSupportedCipherSuites();
    }
    
    public String[] getDefaultCipherSuites()
    {
	return sun.security.ssl.SSLSocket.getDefaultCipherSuites();
    }

    public Enumeration getKeyAliases(String location) {
	Enumeration     e = null;
	KeyStore        keystore = null;
	java.io.FileInputStream fis = null;
		
	keystore = new KeyStore(authContext,
				AuthContext.getPassphraseIndex());
	
	try {
	    fis = new java.io.FileInputStream(location);
	    keystore.load(fis);
	} catch (Exception ex) {
	    // Do nothing for the moment
	}

	e = keystore.listAliases();

	return e;
    }

    public String[] getCertStrings(String location, String alias) {
	KeyStore        	keystore = null;
	java.io.FileInputStream fis = null;
	X509Cert[] 		chain = null;
	String[] 		certlist = null;
		
	keystore = new KeyStore(authContext,
				AuthContext.getPassphraseIndex());
	
	try {
	    fis = new java.io.FileInputStream(location);
	    keystore.load(fis);
	    chain = keystore.getCertificateChain(alias);
	} catch (Exception ex) {
	    // Do nothing for the moment
	}

	// Null when the keystore failed to open or load, or when the alias has no chain.
	if (chain == null) {
	    return null;
	}
	
	certlist = new String[chain.length];
	for (int i = 0; i < chain.length; i++) {
	    certlist[i] = chain[i].toString();
	}
	
	return certlist;
    }
}
