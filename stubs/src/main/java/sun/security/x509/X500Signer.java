package sun.security.x509;

import java.security.Signature;

/**
 * Stand-in for sun.security.x509.X500Signer of JDK 1.1, which JDK 17 lacks: a
 * signature, ready to sign, together with the X.500 name of the signer.
 */
public final class X500Signer {
    private Signature sig;
    private X500Name agent;

    public X500Signer(Signature sig, X500Name agent) {
	this.sig = sig;
	this.agent = agent;
    }

    /** The signature, initialized with the signer's private key. */
    public Signature getSignature() { return sig; }

    public X500Name getSigner() { return agent; }
}
