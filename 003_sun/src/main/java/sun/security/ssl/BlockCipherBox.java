package sun.security.ssl;

/**
 * Block ciphers are standard algorithms (like DES) that operate
 * on blocks of bytes, and are used in "Cipher Block Chaining" mode.
 */

abstract class BlockCipherBox extends CipherBox {

    /**
     * Defaults to 8 bytes. Both the padding arithmetic and initVectorSize depend on it.
     */
    protected int	blockSize = 8;


    protected BlockCipherBox() { }


    /**
     * Adds SSL padding to buffer contents.  A total of <em>len</em>
     * bytes are stored in the buffer.  The padding magic is set to
     * meet the SSL protocol specification.
     *
     * @returns Length of the padded buffer, in bytes.
     */
    protected int addPadding(byte[] buffer, int offset, int len)
    {
	// The extra byte is for the trailing pad-length byte. With blockSize 8: len 13 gives 16, len 7
	// gives 8, and len 8 gives 16.
	int	newlen = len + 1;

	// opt:  very inefficient
	if ((newlen % blockSize) != 0) {
	    newlen += (blockSize - 1);
	    newlen -= newlen % blockSize;
	}

	int	padlen;
	byte	padbyte;

	padlen = (newlen - len) - 1;
	// padbyte is the padding count. padlen then grows by one so the length byte is written too,
	// with the same value. For example, len 13 writes three bytes of value 2.
	padbyte = (byte) padlen++;

	if (buffer.length < newlen)
	    throw new IllegalArgumentException("no space to pad buffer");

	int	pos = offset + len;
	for (int i = 0; i < padlen; i++)
	    buffer [pos++] = padbyte;

	return newlen;
    }


    /**
     * Removes SSL padding from the buffer contents.  An initial
     * buffer length of <em>len</em> bytes is updated.
     *
     * @param buffer The buffer from which to remove the padding.
     * @param len The size of the buffer, pre-padding.
     * @returns Length of the trimed buffer, in bytes.
     */
    protected int removePadding(byte[] buffer, int offset, int len)
    {
	// The last byte plus one is the total number of bytes to drop. For example, a trailing 2 drops
	// three bytes.
	int	padlen = (buffer[offset+len - 1]) & 0x0ff;
	int	realpad;

	padlen++;

	/*
	 * The last byte is taken as the padding length.  Padding
	 * bytes are not checked; padding claimed to be longer than
	 * a block leaves the buffer length unchanged.
	 */

	realpad = len;

	if (padlen <= blockSize)
	    realpad -= padlen;

	return realpad;
    }


    /**
     * Return the length of the initialization vector required by
     * this cipher box, which is the block size.
     */
    public int initVectorSize() { return blockSize; }
}
