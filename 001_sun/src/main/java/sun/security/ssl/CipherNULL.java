/*
 * Identity cipher: encrypt and decrypt leave the bytes untouched and return count unchanged. It
 * uses no key material, and newCipherBox ignores the key and IV.
 */
package sun.security.ssl;

final
class CipherNULL extends CipherBox {

    public String toString () {
	return "NULL";
    }

    public CipherBox newCipherBox(byte key[], byte iv[]) {
	return new CipherNULL ();
    }

    public int encrypt(byte buffer[], int offset, int count) {
	return count;
    }

    public int decrypt(byte buffer[], int offset, int count) {
	return count;
    }

    public int keyMaterialSize() {
	return 0;
    }

    public int keySize() {
	return 0;
    }
}
