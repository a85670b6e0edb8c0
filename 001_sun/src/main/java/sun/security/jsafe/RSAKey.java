package sun.security.jsafe;

import java.security.InvalidKeyException;

/**
 * What the JSafe RSA keys, public and private, tell about themselves.
 */
public interface RSAKey {
    /** Length of the modulus in bits. */
    public int getModulusLen() throws InvalidKeyException;

    public boolean isSigningOnly() throws InvalidKeyException;
}
