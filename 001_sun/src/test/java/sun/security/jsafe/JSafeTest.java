/*
 * Exercises the provider's digests, signatures, RSA cipher, key generators and key store. The
 * tests cover known digest answers, sign-then-verify round trips, RSA encryption with either key
 * of a pair, the sizes of generated keys, and storing a key with its certificate chain and reading
 * both back. One 512-bit RSA pair is generated once for the class and shared by the tests.
 */
package sun.security.jsafe;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import sun.security.ssl.CertChain;
import sun.security.x509.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;

public class JSafeTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    static RSAKeyGen rsa = new RSAKeyGen();

    @BeforeClass public static void keys() throws Exception { rsa.generate(512); }

    /**
     * The output is zero-padded to two hex digits per byte so leading zero bytes are kept; a
     * 16-byte MD5 digest gives 32 digits.
     */
    static String hex(byte[] b) { return String.format("%0" + 2 * b.length + "x", new BigInteger(1, b)); }

    @Test public void digestsGiveTheKnownAnswersForAbc() {
	byte[] abc = "abc".getBytes();
	assertEquals("da853b0d3f88d99b30283a69e6ded6bb", hex(new MD2().digest(abc)));
	assertEquals("900150983cd24fb0d6963f7d28e17f72", hex(new MD5().digest(abc)));
	MessageDigest sha = new SHA1();
	// Feeding "a" as a single byte and then "bc" as offset 1, length 2 checks that partial updates
	// give the same digest as the whole input.
	sha.update((byte) 'a');
	sha.update(abc, 1, 2);
	assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", hex(sha.digest()));
    }

    @Test public void signaturesVerifyAndAChangedMessageFails() throws Exception {
	DSAKeyGen dsa = new DSAKeyGen();
	dsa.generate(512);
	for (Object[] c : new Object[][] { { new MD2RSA(), rsa }, { new MD5RSA(), rsa }, { new DSA(), dsa } }) {
	    Signature sig = (Signature) c[0];
	    KeyGen keys = (KeyGen) c[1];
	    sig.initSign((PrivateKey) keys.getPrivateKey());
	    sig.update("message".getBytes());
	    byte[] signature = sig.sign();
	    sig.initVerify(keys.getPublicKey());
	    sig.update("message".getBytes());
	    assertTrue(sig.getAlgorithm(), sig.verify(signature));
	    // Signature.verify resets the object, so this second check covers only "massage" and must
	    // fail.
	    sig.update("massage".getBytes());
	    assertFalse(sig.getAlgorithm(), sig.verify(signature));
	}
    }

    static byte[] crypt(Key key, boolean encrypt, byte[] data) throws Exception {
	RSACipher c = new RSACipher();
	c.initialize(key, encrypt);
	return encrypt ? c.padAndEncrypt(data) : c.decryptAndUnpad(data);
    }

    @Test public void rsaCipherDecryptsWithTheOtherKeyAndTakesAtMostBlockLessEleven() throws Exception {
	byte[] msg = "secret".getBytes();
	assertArrayEquals(msg, crypt(rsa.getPrivateKey(), false, crypt(rsa.getPublicKey(), true, msg)));
	assertArrayEquals(msg, crypt(rsa.getPublicKey(), false, crypt(rsa.getPrivateKey(), true, msg)));
	// A 512-bit modulus is a 64-byte block and the padding takes eleven bytes, so 53 bytes is the
	// most that fits and 54 must raise a SecurityException.
	assertEquals(64, crypt(rsa.getPublicKey(), true, new byte[53]).length);
	try {
	    crypt(rsa.getPublicKey(), true, new byte[54]);
	    fail();
	} catch (SecurityException e) {}
    }

    @Test public void keyGeneratorsMakeTheRequestedSizesDsaRoundedToSixtyFourBits() throws Exception {
	RSAKeyGen gen = new RSAKeyGen();
	gen.generate(768);
	assertEquals(768, ((RSAKey) gen.getPublicKey()).getModulusLen());
	assertEquals(768, ((RSAKey) gen.getPrivateKey()).getModulusLen());
	DSAKeyGen dsa = new DSAKeyGen();
	dsa.generate(600);
	// A request for 600 bits is rounded up to the next multiple of 64, which is 640.
	assertEquals(640, new BigInteger(1, ((DSAPublicKey) dsa.getPublicKey()).getP()).bitLength());
    }

    // as the site certificate makes it: keys and certificate from CertAndKeyGen
    @Test public void keyStoreStoresKeyAndChainAndReadsThemBack() throws Exception {
	CertAndKeyGen certGen = new CertAndKeyGen("MD5withRSA");
	certGen.generate(512);
	X509Cert cert = certGen.getSelfCert(new X500Name("host", "unit", "org", "US"), 3600);
	String dir = new File(tmp.getRoot(), "keys").getPath();
	KeyStore stored = new KeyStore(certGen.getPrivateKey(), new CertChain(new X509Cert[] { cert }));
	stored.store(dir);
	KeyStore ks = new KeyStore(dir);
	assertEquals(dir, ks.getPath());
	assertEquals(cert, ks.getCertChain().getX509CertChain()[0]);
	java.security.interfaces.RSAPublicKey pub = (java.security.interfaces.RSAPublicKey) cert.getPublicKey();
	// The public key is rebuilt from the certificate's modulus and exponent, so decrypting with
	// the reloaded private key proves that key matches the stored certificate.
	Key certKey = RSAPublicKey.makeKey(pub.getModulus().toByteArray(), pub.getPublicExponent().toByteArray());
	byte[] msg = "secret".getBytes();
	assertArrayEquals(msg, crypt(ks.getPrivateKey(), false, crypt(certKey, true, msg)));
	try {
	    // Storing into a directory that already exists is refused, and the error message carries
	    // the directory's path.
	    stored.store(dir);
	    fail();
	} catch (IOException e) {
	    assertEquals("exists: " + dir, e.getMessage());
	}
    }
}
