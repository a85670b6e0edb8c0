package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

import sun.security.x509.CertException;
import sun.security.x509.X509Cert;

public
class CertChain {

    /*
     * current SSL X509Cert chains (that is, chains that lead from
     * the leaf to the root CA) can't have more than 2 certificates.
     * one for the trusted signing CA and one for the end entity.
     */
    private final static int maxChainLength = 2;

    private byte[] chain_bytes;
    private X509Cert[]  chain;

    public CertChain(X509Cert chain[]) throws CertException {
	int	i, len;

	checkChain(chain);

	this.chain = chain;

	// create the byte array version of this chain

	for (i = len = 0; i < chain.length; i++) {
	    byte[]	cert = chain[i].getSignedCert();

	    len += cert.length + 3; 
	}
	chain_bytes = new byte [len];

	for (i = len = 0; i < chain.length; i++) {
	    byte[]	cert;
	    int	l;

	    cert = chain[i].getSignedCert();
	    l = cert.length;
	    chain_bytes [len++] = (byte)(l >> 16);
	    chain_bytes [len++] = (byte)(l >> 8);
	    chain_bytes [len++] = (byte) l;
	    System.arraycopy (cert, 0, chain_bytes, len, l);
	    len += l;
	}
    }

    /*
     * this checker can be told to revalidate the signature on the
     * cert chain.
     */
    public void revalidate() throws CertException {
	checkChain(chain);
    }

    public String getSubjectName ()
    {
	return chain[0].getSubjectName().toString();
    }

    @Override
    public String toString() {
	return "<" + getSubjectName() + ">, cert chain length = " 
	    + chain.length;
    }

    /*
     * Make sure the signature chain on this cert is OK ...
     */
    private static void checkChain(X509Cert chain[])
    throws CertException {
	if (chain.length > maxChainLength) {
	    throw new CertException(CertException.verf_CHAIN_LENGTH,
			"Cert chain is too long (" + chain.length
			+ ", max allowed is " + maxChainLength + ")" );
	}
	if (chain.length == 0) {
	    throw new CertException(CertException.verf_CHAIN_LENGTH,
			"Cert chain is empty");
	}

	for (int i = (chain.length - 1); i >= 0 ; i--) {
	    if (i == (chain.length - 1))
		validateSig (chain [i], chain [i]);
	    else
		validateSig (chain [i + 1], chain [i]);
	}
    }

    /*
     * Verify a signature on the cert ...
     */
    private static void validateSig(X509Cert issuer, X509Cert cert) throws CertException {

	if (!cert.getIssuerName().equals(issuer.getSubjectName())) 
	    throw new CertException(CertException.verf_INVALID_SIG,
				    "CA did not sign this certificate");

	cert.verify(issuer.getPublicKey());
    }

    /*
     * Create an X.509 cert chain to use when exchanging certificates.
     */
    public CertChain(byte chain_options[]) throws IOException, CertException {
	this.chain_bytes = chain_options;
	chainFromBytes();
    }

    public byte[] toBytes() { return chain_bytes; }

    /*
     * Generate from the byte array.
     */
    CertChain(SSLInputStream in)
    throws IOException, CertException {
	this.chain_bytes = in.getBytes24 ();
	chainFromBytes();
    }

    private void chainFromBytes() throws IOException, CertException {
	int ndx, len;

	// determine number of certificates in chain

	for (ndx = len = 0; ndx < chain_bytes.length; len++) {
	    int	certlen = 0;

	    if (chain_bytes.length - ndx < 3)
		throw new IOException("Cert chain encoding error: "
				      + "truncated length field");
	    certlen = (chain_bytes [ndx++] & 0xff) << 16;
	    certlen |= (chain_bytes [ndx++] & 0xff) << 8;
	    certlen |= (chain_bytes [ndx++] & 0xff);
	    if (certlen > chain_bytes.length - ndx)
		throw new IOException("Cert chain encoding error: "
				      + "certificate length exceeds data");
	    ndx += certlen;
	}

	// generate and save the certs in that chain

	chain = new X509Cert[len];

	for (ndx = len = 0; ndx < chain_bytes.length; len++) {
	    int	certlen = 0;

	    certlen = (chain_bytes [ndx++] & 0xff) << 16;
	    certlen |= (chain_bytes [ndx++] & 0xff) << 8;
	    certlen |= (chain_bytes [ndx++] & 0xff);
	    chain [len] = new X509Cert (chain_bytes, ndx, certlen);
	    ndx += certlen;
	}
	
	checkChain(chain);
    }

    int encodedLength() { return (3 + chain_bytes.length); }

    void send(SSLOutputStream out)
    throws IOException {
	out.putBytes24 (chain_bytes);
    }

    public void print(PrintStream out) throws IOException {
	for (int i = 0; i < chain.length; i++) 
	    out.println("Chain [" +i+ "] = "+chain[i].toString());

    }

    public X509Cert[] getX509CertChain() { return chain; }
}
