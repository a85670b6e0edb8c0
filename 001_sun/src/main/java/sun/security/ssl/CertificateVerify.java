package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;

/*
 * The client's proof that it holds the private key of its certificate:
 * the RSA signature (block type 1, no digest info) of the MD5 and SHA
 * hashes of the handshake so far, as a finished message without sender
 * computes them.  The JDK's RSA signs, with the key in its form.
 */
final
class CertificateVerify extends HandshakeMessage {

    byte		signature [];

    protected int messageType() { return ht_certificate_verify; };

    CertificateVerify(Finished hashes, PrivateKey key)
    throws GeneralSecurityException
    {
	// NONEwithRSA signs the bytes as given. MD5 must come before SHA, the same order verify uses.
	Signature s = Signature.getInstance ("NONEwithRSA");

	// translateKey turns a key from any provider into one this RSA signer accepts.
	s.initSign ((PrivateKey) KeyFactory.getInstance ("RSA").translateKey (key));
	s.update (hashes.md5_hash);
	s.update (hashes.sha_hash);
	signature = s.sign ();
    }

    CertificateVerify(SSLInputStream in)
    throws IOException
    {
	// The signature carries a 16-bit length prefix, which messageLength counts.
	signature = in.getBytes16 ();
    }

    boolean verify (Finished hashes, PublicKey key)
    throws GeneralSecurityException
    {
	Signature s = Signature.getInstance ("NONEwithRSA");

	s.initVerify ((PublicKey) KeyFactory.getInstance ("RSA").translateKey (key));
	s.update (hashes.md5_hash);
	s.update (hashes.sha_hash);
	return s.verify (signature);
    }

    protected int  messageLength()
    {
	// 2 bytes for the length prefix written by putBytes16.
	return 2 + signature.length;
    }

    protected void send (SSLOutputStream out)
    throws IOException
    {
	out.putBytes16 (signature);
    }

    void print (PrintStream out)
    throws IOException
    {
	out.println ("*** CertificateVerify");
    }
}
