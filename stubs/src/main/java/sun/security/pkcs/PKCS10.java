package sun.security.pkcs;

import java.io.IOException;
import java.io.PrintStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Base64;

import sun.security.util.DerOutputStream;
import sun.security.util.DerValue;
import sun.security.x509.AlgorithmId;
import sun.security.x509.X500Signer;

/**
 * Stand-in for sun.security.pkcs.PKCS10 of JDK 1.1, which JDK 17 has only in
 * another form: a PKCS #10 certificate request for a public key, signed for the
 * subject by an X500Signer, DER encoded with the JDK's DER classes.
 */
public class PKCS10 {
    private PublicKey subjectPublicKeyInfo;
    private byte[] encoded;

    public PKCS10(PublicKey publicKey) {
	subjectPublicKeyInfo = publicKey;
    }

    /** Encodes the request (version 0, subject, key, no attributes) and signs it. */
    public void encodeAndSign(X500Signer requester)
    throws IOException, SignatureException {
	DerOutputStream info = new DerOutputStream();
	info.putInteger(BigInteger.ZERO);
	requester.getSigner().encode(info);
	info.write(subjectPublicKeyInfo.getEncoded());
	info.write(DerValue.createTag(DerValue.TAG_CONTEXT, true, (byte) 0),
	    new DerOutputStream());
	DerOutputStream request = new DerOutputStream();
	request.write(DerValue.tag_Sequence, info);

	Signature sig = requester.getSignature();
	sig.update(request.toByteArray());
	try {
	    AlgorithmId.get(sig.getAlgorithm()).encode(request);
	} catch (java.security.NoSuchAlgorithmException e) {
	    throw new SignatureException(e.toString());
	}
	request.putBitString(sig.sign());
	DerOutputStream out = new DerOutputStream();
	out.write(DerValue.tag_Sequence, request);
	encoded = out.toByteArray();
    }

    /** Prints the signed request in base 64, between the usual marker lines. */
    public void print(PrintStream out) throws IOException, SignatureException {
	if (encoded == null)
	    throw new SignatureException("Cert request was not signed");
	out.println("-----BEGIN NEW CERTIFICATE REQUEST-----");
	out.println(Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(encoded));
	out.println("-----END NEW CERTIFICATE REQUEST-----");
    }
}
