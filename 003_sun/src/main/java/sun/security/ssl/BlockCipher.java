/*
 * Base for ciphers that transform one fixed-size block per call. The block size is set at
 * construction and the key size is passed up to Cipher.
 */
package sun.security.ssl;

abstract class BlockCipher extends Cipher {

  protected int blockSize;

  protected BlockCipher(int key_size, int block_size) {
    super(key_size); 
    blockSize = block_size; 
  }

  public final int blockSize() { return blockSize; }

  public abstract void encrypt(byte[] inBuf, int inOffset,
                               byte[] outBuf, int outOffset);

  public abstract void decrypt(byte[] inBuf, int inOffset,
                               byte[] outBuf, int outOffset);
}
