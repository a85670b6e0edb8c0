package sun.security.ssl;

/**
 * Chains single-block encryption: each block is XORed with the previous ciphertext block, starting
 * from iv. This state carries across calls, so blocks must be processed in stream order.
 */
final class CbcBlockCipher extends BlockCipher {
    private BlockCipher blockCipher;
    private byte[] iv;
    private byte[] temp;
    private byte[] temp2;    // for decryption

    public CbcBlockCipher(BlockCipher cipher)
    {
        super(cipher.keySize(), cipher.blockSize());
        blockCipher = cipher;
        iv = new byte[blockSize];
        // iv stays zeroed until setIv replaces it.
        zeroBlock(iv, 0, blockSize);
        temp = new byte[blockSize];
        temp2 = new byte[blockSize];
    }


    public void setKey(byte[] preKey)
    {
        blockCipher.setKey(preKey);
    }

    /**
     * Updates the version of the IV which is kept as internal state.
     */
    public void setIv(byte[] newIv)
    {
        // Only blockSize bytes are copied, so newIv must be at least one block long.
        copyBlock(newIv, 0, iv, 0, blockSize);
    }


    /** CBC encryption. */
    public void encrypt(byte[] inBuf, int inOffset,
      byte[] outBuf, int outOffset)
    {
        xorBlock(inBuf, inOffset, iv, 0, temp, 0, blockSize);
        blockCipher.encrypt(temp, 0, outBuf, outOffset);

        // Store this ciphertext block in the iv block,
        // as it's the XOR value needed for the next block.
        copyBlock(outBuf, outOffset, iv, 0, blockSize);
    }


    /** CBC decryption. */
    public void decrypt(byte[] inBuf, int inOffset,
      byte[] outBuf, int outOffset)
    {
        // Decrypt the cipher text block.
        blockCipher.decrypt(inBuf, inOffset, temp, 0);

        // XOR before overwriting the CipherText!
        // Then save this CT block as the new XOR vector.
        xorBlock(temp, 0, iv, 0, temp2, 0, blockSize);
        // This must come before the output copy below. When decrypting in place, that copy
        // overwrites this ciphertext.
        copyBlock(inBuf, inOffset, iv, 0, blockSize);

        // copy the PlainText out
        copyBlock(temp2, 0, outBuf, outOffset, blockSize);
    }
}
