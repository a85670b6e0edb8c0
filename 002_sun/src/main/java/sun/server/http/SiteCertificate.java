package sun.server.http;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.servlet.ServletOutputStream;
import java.servlet.ServletStub;
import java.servlet.http.HttpServlet;
import java.servlet.http.HttpServletRequest;
import java.servlet.http.HttpServletResponse;

import sun.security.jsafe.DSAPublicKey;
import sun.security.jsafe.KeyStore;
import sun.security.jsafe.MD5;
import sun.security.jsafe.RSAKey;
import sun.security.ssl.CertChain;
import sun.security.x509.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;

/**
 * Dispatches on the "method" request parameter. Replies are newline-separated lines starting with
 * "success"; failures are thrown as IOException.
 */
class SiteCertificate extends HttpServlet {
    
    // lifespan is the validity of the certificate (in seconds) from the
    // moment that it is created
    private static final int lifespan = 7776000;// 90 days = 60 * 60 * 24 * 90

    // all keys are stored under this directory; we load and save the keys to/from this
    // directory as appropriate.  the default is to use <SERVER_ROOT>/admin/keys.
    private String adminRoot;
    
    // hex digits used by hexify
    private static final String digits = "0123456789ABCDEF";
    
    // The keystore is where the public (cert chain) and private keys are stored.
    private KeyStore ks;
    
    /**
     * Only the default relative path is built here; whatever value adminRoot holds is then passed
     * through getRealPath.
     */
    void setAdminRoot(ServletStub req) {
        HttpServletContext ctx = (HttpServletContext)req.getServletContext();

	// if there's no adminRoot yet, use the default
	if ( adminRoot == null ) {
		adminRoot = new String ( "admin" + File.separatorChar + "keys" );
	}
        
        // make the adminRoot path into a real path
	adminRoot = ctx.getRealPath( adminRoot );
    }
        

    public void service (HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        
        // what we do depends on the value of "method"
        String method = req.getParameter( "method" );
        
        if ( method.equals("genCert") ) {
            doGenCert ( req, resp );
            return;
        }
        
        if ( method.equals("getCert") ) {
            doGetCert ( req, resp );
            return;
        }
        
        if ( method.equals("haveCert") ) {
            doHaveCert ( req, resp );
            return;
        }
        
        // Unknown method names produce no reply lines; the failure reaches the caller as an
        // exception.
        throw new IOException ( "illegal method, " + method );
    }

    
    // This routine is called when we have to generate keys and a
    // self-signed certificate.
    private void doGenCert( HttpServletRequest req, HttpServletResponse resp )
        throws IOException 
    {
        String size = req.getParameter( "keysize" );
        String orgUnit = req.getParameter( "unit" );
        String org = req.getParameter( "org" );
        String country = req.getParameter( "country" );
        
        String commonName = null;
        
        // internalError always throws, so a failed lookup ends the request before any certificate
        // is made. The host name becomes the certificate's common name.
        try {
	    commonName = InetAddress.getLocalHost ().getHostName();            
        } catch (java.lang.Exception eek ) {
            // could not determine the local host name
            internalError ( resp, "Couldn't determine local host name" );
        }
        
        // Input Error, orgUnit was not specified.
        if ( orgUnit == null || orgUnit.equals("") ) {
            inputError ( resp, "No Organizational Unit was specified." );
            return;
        }
        
        // Input Error, org was not specified.
        if ( org == null || org.equals("") ) {
            inputError ( resp, "No Organization was specified." );
            return;
        }
        
        // Input Error, country was not specified
        if ( country == null || country.equals("") ) {
            inputError ( resp, "No two-letter country code was specified." );
            return;
        }
                        
        // certificate to create ... 
        // [1] create the X500Name
        X500Name name = new X500Name( commonName, orgUnit, org, country );
        
        CertAndKeyGen certGen = null;
        
        // [2] create the CertAndKeyGen
        try {
            // MD5withRSA selects RSA keys with an MD5-based signature.
            certGen = new CertAndKeyGen("MD5withRSA");
        } catch ( Exception e ) {
            internalError ( resp, "Could not generate keys, " + e );
        }
        
        // [3] generate the keys
        try {
            // keysize must parse as an int. A missing or non-numeric value makes parseInt throw,
            // which is reported through internalError.
            certGen.generate( Integer.parseInt(size) );
        } catch ( Exception e ) {
            internalError ( resp, "Could not generate keys, " + e );
        }
        
        // [4] create a self-signed certificate
        X509Cert[] certs = new X509Cert[1];
        
        // ks is replaced before store runs, so if saving fails the new keystore still stays in the
        // field.
        try {
            certs[0] = certGen.getSelfCert(name, (long) lifespan );
            // [5] now we'll make a certChain (the KeyStore expects it)
            CertChain chain = new CertChain( certs );
            
            // [6] now we'll make a keystore
            ks = new KeyStore( certGen.getPrivateKey(), chain );
            
            // [7] must save the keys in our new keystore
            ks.store ( adminRoot );
            
        }catch ( Exception e ) {
            internalError ( resp, "Could not save keys, " + e );
        }
    }
    
    
    private void doGetCert( HttpServletRequest req, HttpServletResponse resp )
        throws IOException 
    {
	// A keystore generated or loaded earlier is reused; only when none exists is it loaded from
	// adminRoot.
	if ( ks == null ) {
		// no keystore; try to load one
		ks = new KeyStore ( adminRoot );
	}
        
        ServletOutputStream out = resp.getOutputStream ();
        
        // we have to send the following:
        // name -> common name
        // org -> organization
        // orgUnit -> organizational unit
        // country -> two letter country code
        // public key description
        // notBefore -> notBeforeDate
        // notAfter -> notAfterDate
        // fingerprint
        // serial
        
        CertChain chain = ks.getCertChain();
        X509Cert[] certs = chain.getX509CertChain ();
        // certs[0] is the site's own certificate; doGenCert builds a chain of exactly one
        // self-signed entry.
        X509Cert current = certs[0];
        
        X500Name subjectName = current.getSubjectName();
        
        StringBuffer buf = new StringBuffer (100);
        Key publicKey = current.getPublicKey();
        if ( publicKey instanceof java.security.interfaces.RSAPublicKey ) // the JDK's key: take it in JSafe's form
            publicKey = sun.security.jsafe.RSAPublicKey.makeKey( ((java.security.interfaces.RSAPublicKey) publicKey).getModulus().toByteArray(),
                ((java.security.interfaces.RSAPublicKey) publicKey).getPublicExponent().toByteArray() );
        if ( publicKey instanceof RSAKey ) {
            try {
                int keySize = ( (RSAKey) publicKey ).getModulusLen ();
                // Strength labels by modulus bits are: up to 512 Export, up to 768 Medium, up to
                // 1024 High, above that Very High. A 1024-bit key gives "High Security RSA Key
                // (1024 bits)".
                if ( keySize <= 512 )
                    buf.append ( "Export" );
                else if ( keySize <= 768 ) // we'll do Medium strength keys
                    buf.append ( "Medium" );
                else if ( keySize <= 1024 ) // we'll do High strength keys
                    buf.append ( "High" );
                else
                    buf.append ( "Very High" );
                buf.append ( " Security RSA Key (" + keySize + " bits)" );
            } catch ( InvalidKeyException e ) {
                // Nothing has been written yet, so the client sees this line in place of
                // "success".
                out.println ( "Invalid RSA key" );
                return;
            }
        }
        else if ( publicKey instanceof DSAPublicKey ) {
            buf.append ( "DSS/DSA Key" );
        }
        else
            buf.append ( "[unrecognized public key type]" );
        
        String pubKey = buf.toString();
        
        // The fingerprint is the MD5 digest of the encoded signed certificate.
        MessageDigest md = new MD5();
        md.update( current.getSignedCert() );
                
        // now send the above by newlines ( \n ) so that the client can parse it.
        out.println ( "success" );
        // Clients parse by line position: success, CN, O, OU, C, key description, notBefore,
        // notAfter, fingerprint, serial. Keep this order.
        out.println ( subjectName.getCommonName() );
        out.println ( subjectName.getOrganization() );
        out.println ( subjectName.getOrganizationalUnit() );
        out.println ( subjectName.getCountry() );
        out.println ( pubKey );
        out.println ( current.getNotBefore().toString() );
        out.println ( current.getNotAfter().toString() );
        out.println ( hexify( md.digest() ) );
        out.println ( hexify( current.getSerialNumber().toByteArray() ) );
    }
    
    /**
     * Produces upper-case hex with a space after every byte, including the last: {0x0A, (byte)
     * 0xFF} gives "0A FF ".
     */
    private String hexify( byte[] in ) {
        // hexify the bytes into upper case, space separated
        StringBuffer buf = new StringBuffer ( in.length * 3 );
        int temp;
        
        for ( int i = 0; i < in.length; ++i ) {
            
            // top nibble
            temp = in[i] >> 4 & 0xF; // mask off the sign extension
            
            buf.append( digits.charAt( temp ) );
            
            // now the bottom nibble
            temp = in[i] & 0xF;
            
            buf.append( digits.charAt( temp ) );
            
            buf.append( ' ' );
        }
        
        return buf.toString();
    }
    
    private void doHaveCert( HttpServletRequest req, HttpServletResponse resp )
        throws IOException 
    {
            
        ServletOutputStream out = resp.getOutputStream ();
        try {
            // The reply starts with "success" either way, and "yes" or "no" carries the answer. A
            // successful load also replaces ks.
            ks = new KeyStore( adminRoot );
            out.println ( "success" );
            out.println ( "yes" );
        }catch ( IOException e ) {
            out.println ( "success" );
            out.println ( "no" );
        }
    }				
    
    /**
     * Always throws; the "INPUT ERROR:" prefix separates bad parameters from internal failures.
     */
    void inputError ( HttpServletResponse resp, String errStr )
        throws IOException
    {
        // input errors are reported by throwing an exception
        throw new IOException (  "INPUT ERROR:  " + errStr );        
    }
        
    void internalError ( HttpServletResponse resp, String errStr )
        throws IOException
    {
        // Always throws, so each caller stops at the first failed step.
        throw new IOException ( "ERROR:  " + errStr );
    }
}
