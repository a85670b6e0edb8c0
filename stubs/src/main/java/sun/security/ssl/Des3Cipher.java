package sun.security.ssl;

/**
 * Stand-in for the triple DES (EDE) block cipher (outside code) that 003's
 * Cipher3DES chains: a 24 byte key, handed on to the JDK's DESede.
 */
class Des3Cipher extends DesCipher {
    Des3Cipher(byte[] key) {
	super("DESede", 24, key);
    }
}
