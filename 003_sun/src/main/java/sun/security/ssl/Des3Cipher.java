package sun.security.ssl;

/**
 * The triple DES (EDE) block cipher that Cipher3DES chains:  a 24 byte key,
 * with the JDK's DESede.
 */
class Des3Cipher extends DesCipher {
    Des3Cipher(byte[] key) {
	// 24 bytes: three 8 byte DES keys.
	super("DESede", 24, key);
    }
}
