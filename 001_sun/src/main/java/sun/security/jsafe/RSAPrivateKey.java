/*
 * Holds an RSA private key as encoded bytes and parses it in native code only on first use. init
 * is lazy and synchronized, so getModulusLen and isSigningOnly both trigger that parse and can
 * throw InvalidKeyException.
 */
package sun.security.jsafe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.PrivateKey;

import sun.security.x509.AlgorithmId;

class RSAPrivateKey extends JSafeKey implements RSAKey, PrivateKey {
  
    private final String storageFormat="JSafe.RSAPrivate";
    
    private int modulusLen;
    
    RSAPrivateKey() {
	super(new AlgorithmId(AlgorithmId.RSAEncryption_oid));
    }
    
    public RSAPrivateKey(byte [] keyBits) {
	this();
	key = keyBits;
    }

    RSAPrivateKey(byte [] encoded, String format) throws InvalidKeyException {
	// Only the JSafe.RSAPrivate format is accepted; any other format throws before decoding
	// starts.
	if (!format.equals(storageFormat)) {
	    throw new InvalidKeyException("Unsupported key "+
					  "format, "+format);
	}
	decode(new ByteArrayInputStream(encoded));
    }

    public String getFormat() {
	return storageFormat;
    }

    public int getModulusLen()
	    throws InvalidKeyException {
	init();
	return modulusLen;
    }
    
    public boolean isSigningOnly() 
	    throws InvalidKeyException {
        init();     // can we do better than nothing?
        return false;
    }

    public synchronized void init()
	    throws InvalidKeyException {
	if (!initted) {
	    // RSACipher treats the returned value as a bit count and divides it by 8.
	    modulusLen = native_init(key);

	    initted = true;
	}
    }

    // should return modulus length
    private native int native_init(byte [] privateKeyInfo);

    public final String toString() {
        return "<private key ... not printable>";
    }
}
