package sun.security.ssl;

import static org.junit.Assert.assertEquals;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.RSAPublicKey;
import org.junit.Test;

import sun.security.jsafe.KeyStore;

public class RSA_ServerKeyExchangeTest {

	// the length in the handshake header of a signed server key exchange is that of the body sent
	@Test
	public void headerLengthIsThatOfTheBody() throws Exception {
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		// A 512-bit key keeps key generation in the test fast.
		gen.initialize(512);
		KeyPair kp = gen.generateKeyPair();
		RSAPublicKey pub = (RSAPublicKey) kp.getPublic();
		RSA_ServerKeyExchange mesg = new RSA_ServerKeyExchange(
			sun.security.jsafe.RSAPublicKey.makeKey(pub.getModulus().toByteArray(),
				pub.getPublicExponent().toByteArray()),
			new KeyStore(kp.getPrivate(), null).getPrivateKey(),
			new RandomCookie(new SecureRandom()), new RandomCookie(new SecureRandom()));
		// 22 is the SSL content type for handshake records.
		OutputRecord r = new OutputRecord((byte) 22);
		mesg.write(new SSLOutputStream(r) {});
		byte b[] = r.toByteArray();
		// record header (5 bytes), then the message type and its 24-bit length
		assertEquals(12, b[5]);
		// The body is everything after 9 bytes: the 5-byte record header and the 4-byte handshake
		// header.
		assertEquals(b.length - 9, ((b[6] & 0xff) << 16) | ((b[7] & 0xff) << 8) | (b[8] & 0xff));
	}
}
