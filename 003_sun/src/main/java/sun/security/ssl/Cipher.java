package sun.security.ssl;

abstract class Cipher {

    protected int keySize;

    protected Cipher(int key_size) { keySize = key_size; }

    public final int keySize() { return keySize; }

    public abstract void setKey(byte[] key);

    /**
     * Sets an area of a buffer to zero.  Useful for stream and
     * block ciphers.
     */
    protected static void zeroBlock (byte[] data, int position, int octets)
    {
	// end is exclusive, so exactly octets bytes from position are cleared.
	int	i, end = position + octets;

	for (i = position; i < end; i++)
	    data [i] = 0;
    }

    /**
     * Xor blocks of data.
     */
    protected static void xorBlock(byte[] left, int left_position,
      byte[] right, int right_position,
      byte[] result, int result_position, int octets)
    {
        // Each byte is read just before its own result slot is written, so result may be the same
        // region as left or right.
        for (int i = 0; i < octets; i++)
            result[result_position + i] = 
		(byte)(left[left_position + i] ^ right[right_position + i]);

    }

    /**
     * Copies octets from one buffer to another.
     */
    protected static void copyBlock(byte[] fromBuf, int fromPosn,
      byte[] toBuf, int toPosn, int octets)
    {
        // Copies forward one byte at a time, so the destination must not overlap the source at a
        // later position.
        for (int i = 0; i < octets; i++)
            toBuf[toPosn + i] = fromBuf[fromPosn + i];
    }
}
