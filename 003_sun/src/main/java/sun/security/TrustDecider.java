package sun.security;

import sun.security.x509.X509Cert;

/**
 * A TrustDecider can determine if a particular action should be 
 * signed and if the signature is available for this purpose.
 */
public interface TrustDecider {
    /**
     * Is the action represented by the given "type" trusted by 
     * the public key in the given simple certificate chain?
     */
    public boolean isTrustedFor(X509Cert[] certChain, String type);
    
    /**
     * Are we trusted to supply signatures for the action represented
     * by the given type? 
     * 
     * Returns null if the signature is now trusted, otherwise
     * returns an array of CAs that we are prepared to accept
     * a signature from.
     */
    public X509Cert[] getAcceptedCAs(String type);
}
