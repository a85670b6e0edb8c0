/*
 * Wraps a JCE cipher in ECB mode without padding as a BlockCipher. setKey builds one encrypting
 * and one decrypting Cipher from the key, and each encrypt or decrypt call transforms exactly one
 * 8 byte block.
 */
package sun.security.ssl;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The DES block cipher that the CBC cipher boxes (CipherDES, CipherDES_40)
 * chain:  one 8 byte block at a time, with the JDK's DES in ECB mode.
 */
class DesCipher extends BlockCipher {
    private String algorithm;
    private Cipher encrypter, decrypter;

    DesCipher(byte[] key) {
	this("DES", 8, key);
    }

    DesCipher(String algorithm, int keySize, byte[] key) {
	// Both DES and DESede work on 8 byte blocks; keySize is 8 or 24.
	super(keySize, 8);
	this.algorithm = algorithm;
	setKey(key);
    }

    public void setKey(byte[] key) {
	try {
	    // Only the first keySize bytes of key are used; a shorter array makes this fail, and the
	    // failure is rethrown as IllegalArgumentException.
	    SecretKeySpec k = new SecretKeySpec(key, 0, keySize, algorithm);
	    encrypter = Cipher.getInstance(algorithm + "/ECB/NoPadding");
	    encrypter.init(Cipher.ENCRYPT_MODE, k);
	    decrypter = Cipher.getInstance(algorithm + "/ECB/NoPadding");
	    decrypter.init(Cipher.DECRYPT_MODE, k);
	} catch (Exception e) {
	    throw new IllegalArgumentException(algorithm + " key: " + e);
	}
    }

    public void encrypt(byte[] in, int inOff, byte[] out, int outOff) {
	run(encrypter, in, inOff, out, outOff);
    }

    public void decrypt(byte[] in, int inOff, byte[] out, int outOff) {
	run(decrypter, in, inOff, out, outOff);
    }

    private void run(Cipher c, byte[] in, int inOff, byte[] out, int outOff) {
	try {
	    // Each call is a separate ECB operation on blockSize bytes, so no chaining state carries
	    // over between blocks.
	    c.doFinal(in, inOff, blockSize, out, outOff);
	} catch (Exception e) {
	    throw new IllegalStateException(algorithm + ": " + e);
	}
    }
}
