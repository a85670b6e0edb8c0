/*
 * Checks that, once the JSafe provider is installed, the standard lookups return its RSA key
 * generator and its MD2 and MD5 RSA signatures, and that a self-signed certificate built through
 * the x509 generator carries its RSA key classes.
 */
package sun.security.jsafe;

import static org.junit.Assert.*;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;

import org.junit.BeforeClass;
import org.junit.Test;

import sun.security.x509.CertAndKeyGen;
import sun.security.x509.X500Name;
import sun.security.x509.X509Cert;

public class ProviderTest {
    /**
     * Runs once before any test, so that each getInstance call below can find the provider.
     */
    @BeforeClass public static void install() { assertTrue(Provider.install()); }

    @Test public void getInstanceGivesTheJSafeKeysAndSignatures() throws Exception {
	KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
	assertTrue(kpg instanceof RSAKeyGen);
	// The 512 bits set here are the modulus length that the next check reads back from the private
	// key.
	kpg.initialize(512, new SecureRandom());
	KeyPair pair = kpg.generateKeyPair();
	assertEquals(512, ((RSAKey) pair.getPrivate()).getModulusLen());
	for (String alg : new String[] { "MD2withRSA", "MD5withRSA" }) {
	    Signature sig = Signature.getInstance(alg);
	    assertEquals("JSafe", sig.getProvider().getName());
	    sig.initSign(pair.getPrivate());
	    sig.update("message".getBytes());
	    byte[] signature = sig.sign();
	    sig.initVerify(pair.getPublic());
	    sig.update("message".getBytes());
	    assertTrue(alg, sig.verify(signature));
	    // After verify, the object is ready for another check with the same public key, so a
	    // message one letter off must fail against the same signature.
	    sig.update("massage".getBytes());
	    assertFalse(alg, sig.verify(signature));
	}
    }

    @Test public void selfSignedCertificateHasJSafeKeys() throws Exception {
	CertAndKeyGen gen = new CertAndKeyGen("RSA", "MD5withRSA");
	gen.generate(512);
	X509Cert cert = gen.getSelfCert(new X500Name("host", "unit", "org", "US"), 3600);
	assertTrue(gen.getPrivateKey() instanceof RSAPrivateKey);
	assertTrue(cert.getPublicKey() instanceof RSAPublicKey);
	// The test passes only if this call throws nothing.
	cert.verify(cert.getPublicKey());
    }
}
