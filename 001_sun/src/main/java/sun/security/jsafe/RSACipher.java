/*
 * Runs RSA with PKCS #1 block-type padding through the native jsafe library. A caller creates an
 * instance and calls initialize once with a public or private key and a direction. It then calls
 * padAndEncrypt or decryptAndUnpad. The key type and the direction pick one of four native init
 * calls and the block type. Input lengths are checked in Java before the native encrypt or decrypt
 * runs.
 */
package sun.security.jsafe;

import java.security.InvalidKeyException;
import java.security.Key;

public final class RSACipher {

    static {
        System.loadLibrary("jsafe");
    }

    /**
     * PKCS #1 block type: 2 for public-key encryption and private-key decryption, 1 for
     * private-key encryption and public-key decryption, and 0 until initialize runs.
     */
    private int blockType;
    /**
     * Modulus length in bytes; a 1024-bit key gives 128.
     */
    private int blockSize;

    private RSAPublicKey publicKey;
    private RSAPrivateKey privateKey;

    private long algObj;

    public RSACipher() {
        initAlg();
    }

    private native void initAlg();
    private native void initPublicEncrypt(long keyObj);
    private native void initPrivateDecrypt(long keyObj);
    private native void initPrivateEncrypt(long keyObj);
    private native void initPublicDecrypt(long keyObj);

    public void initialize(Key key, boolean encrypt) throws InvalidKeyException {
        // Only one key per instance: a second call throws, even with the same key.
        if ((publicKey != null) || (privateKey != null)) {
            throw new InvalidKeyException("already initialized");
        }

        if (key instanceof RSAPublicKey) {
            publicKey = (RSAPublicKey) key;
            // The key is initialised before its keyObj handle is handed to the native init call.
            publicKey.init();

            blockSize = publicKey.getModulusLen()/8;

            if (encrypt) {
                blockType = 2;
                initPublicEncrypt(((JSafeKey)publicKey).keyObj);
            }
            else {
                blockType = 1;
                initPublicDecrypt(((JSafeKey)publicKey).keyObj);
            }
        }
        else if (key instanceof RSAPrivateKey) {
            privateKey = (RSAPrivateKey) key;
            privateKey.init();

            blockSize = privateKey.getModulusLen()/8;

            if (encrypt) {
                blockType = 1;
                initPrivateEncrypt(((JSafeKey)privateKey).keyObj);
            }
            else {
                blockType = 2;
                initPrivateDecrypt(((JSafeKey)privateKey).keyObj);
            }
        }
        else {
            throw new InvalidKeyException("key is not a JSAFE RSA key");
        }
    }

    public byte[] padAndEncrypt(byte [] buf) throws SecurityException {
        // PKCS #1 padding takes at least 11 bytes of the block, so a 128-byte block carries at
        // most 117 bytes of data.
        if ((buf.length) > (blockSize - 11)) {
            throw new SecurityException(
                          "can't RSA-encrypt that much data ... " +
                          "max = " + (blockSize-11) + " bytes, " +
                          "vs provided = " + buf.length
                      );
        }

        return encrypt(buf);
    }

    private native byte[] encrypt(byte[] buf);

    public byte[] decryptAndUnpad(byte [] buf) throws SecurityException {
        // Input must be exactly one block, for example 128 bytes for a 1024-bit key.
        if (buf.length != blockSize) {
            throw new SecurityException(
                          "can only RSA-decrypt " + blockSize + 
                          " bytes, " +
                          "vs provided = " + buf.length
                      );
        }

        return decrypt(buf);
    }

    private native byte[] decrypt(byte[] buf);

    public String toString() {
        // Shows 01 or 02 after initialize and 00 before it.
        return "[RSA PKCS #1 block type 0" + blockType + " Encryption Engine]";
    }

    protected native void finalize();
}
