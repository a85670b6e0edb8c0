/*
 * Export RC4 that takes 5 bytes of key material while reporting a 16-byte key. newCipherBox
 * rejects a non-empty IV and keys a new instance natively.
 */
package sun.security.ssl;

final
class CipherRC4_40 extends CipherRC4 {

    public String toString () {
	return "RC4_40";
    }

    public CipherBox newCipherBox (byte key[], byte iv[]) {
	if (iv != null && iv.length != 0)
	    throw new IllegalArgumentException ();

	CipherRC4 tempBox = new CipherRC4_40 ();
	tempBox.nativeInit (key);
	return tempBox;
    }

    public int keyMaterialSize() {
	return 5;
    }

    public int keySize() {
	return 16;
    }
}
