package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

import sun.security.x509.CertException;
import sun.security.x509.X509Cert;

/** This class represents an X509 certificate chain. */

class CertChain {

    // max depth of the cert chain in SSL
    private static final int maxChainLength = 2;

    private byte[] chain_bytes;
    private X509Cert[] chain;

    /*
     * NOTE:  "leaf" first is the right order here!
     *
     * If there are additional CA certs, chain[0] gets signed by
     * chain[1], which is signed by chain[2], etc, until the last
     * certificate (chain[chain.length - 1]) is reached, which is
     * checked as self-signed.
     */

    /**
     * Constructs a new certificate chain.
     */
    public CertChain(X509Cert[] chain_in) throws CertException
    {
	checkChain(chain_in);
	chain = chain_in;

	int       i, len, total = 0;
	byte[]    ba;

	// Get the signed encoding of the chain as an array of bytes.
	// This data is transmitted over the connection to establish trust.
	// NOTE this may be a shared reference, *not* a copy.

	for (i = chain.length - 1; i >= 0; i--)
	    total += 3 + chain[i].getSignedCert().length;

	chain_bytes = new byte[total];
	for (i = 0, total = 0; i < chain.length; i++) {
	    ba = chain[i].getSignedCert();
	    len = ba.length;
	    chain_bytes[total++] = (byte)(len >> 16);
	    chain_bytes[total++] = (byte)(len >> 8);
	    chain_bytes[total++] = (byte)len;
	    System.arraycopy(ba, 0, chain_bytes, total, len);
	    total += len;
	}
    }

    /**
     * Re-validates a certificate chain.  This method goes through
     * the checks in the chain constructor.
     */
    public void revalidate() throws CertException
    {
	checkChain(chain);
    }

    /** Returns the X.509 name of the subject's key */
    public String getSubjectName()
    {
	return chain[0].getSubjectName().toString();
    }

    /** Returns a debugging-orientated string describing this object */
    public String toString()
    {
	return "<" + getSubjectName() + ">, cert chain length = "
			+ chain.length;
    }

    private static void checkChain(X509Cert[] chain)
						throws CertException
    {
	if (chain.length > maxChainLength)
	    throw new CertException(CertException.verf_CHAIN_LENGTH,
		"Cert chain is too long (" + chain.length
		+ ", max allowed is " + maxChainLength + ")");
	if (chain.length == 0)
	    throw new CertException(CertException.verf_CHAIN_LENGTH,
		"Cert chain is empty");

	for (int i = chain.length - 1; i >= 0; i--) {
	    if (i == chain.length - 1)
		CertChain.validateSig(chain[i], chain[i]);
	    else
		CertChain.validateSig(chain[i + 1], chain[i]);
	}
    }

    private static void validateSig(X509Cert signer, X509Cert subject)
						throws CertException
    {
	// First check names
	if (!signer.getSubjectName().equals(subject.getIssuerName()))
	    throw new CertException(CertException.verf_INVALID_SIG,
					"CA did not sign this certificate");

	// Check signatures
	subject.verify(signer.getPublicKey());
    }


    /**
     * Constructs a new <em>CertChain</em> initialized by translating
     * a signed certificate chain from a byte array.  Implemenations
     * should only rely on the stability of the format of the byte
     * array from which it was initialized, and its output.  Any
     * other interpretation of the byte array, such as to construct
     * an X.509 certificate chain, is unreliable.
     *
     * @see #toBytes
     */
    public CertChain(byte[] buf) throws IOException, CertException
    {
	this.chain_bytes = buf;
	chainFromBytes();
    }

    /**
     * Returns a bytestream representing this certificate chain.
     * The byte array may be used to re-initialze an identical
     * certificate chain.
     * <P>
     * This method accesses the byte stream representing the signed
     * certficate chain.  It is necessary to treat the return value
     * as read only, since no internal protection is made to protect
     * the signature from modification of the buffer's contents.
     *
     * @see #CertChain(byte[])
     */
    public byte[] toBytes() { return chain_bytes; }



    CertChain(SSLInputStream s) throws IOException, CertException {
	this.chain_bytes = s.getBytes24();
	chainFromBytes();
    }


    private void chainFromBytes() throws IOException, CertException
    {
	int       i = 0, len, total = 0;

	// Count the certificates.
	while (i < chain_bytes.length) {
	    len = ((chain_bytes[i++] & 0x0ff) << 16)
		| ((chain_bytes[i++] & 0x0ff)<< 8)
		| (chain_bytes[i++] & 0x0ff);
	    i += len;
	    total++;
	}

	/*
	 * Parse the nested cert chain, saving it, and verify
	 * the signatures accordingly.
	 */
	chain = new X509Cert [total];
	for (i = 0, total = 0; i < chain_bytes.length; ) {
	    len = ((chain_bytes[i++] & 0x0ff) << 16)
		| ((chain_bytes[i++] & 0x0ff) << 8)
		| (chain_bytes[i++] & 0x0ff);
	    chain [total] = new X509Cert(chain_bytes, i, len);
	    i += len;
	    total++;
	}

	checkChain(chain);
    }


    int encodedLength()		{ return 3 + chain_bytes.length; }

					// unchecked length!
    void send (SSLOutputStream s) throws IOException
    {
	s.putBytes24 (chain_bytes);
    }


    public void print (PrintStream s) throws IOException
    {
	for (int i = 0; i < chain.length; i++) {
	    s.println("Chain ["+ i + "] = " + chain[i].toString());
	}
    }

    public X509Cert []getX509CertChain()
    {
	return chain;
    }
}
