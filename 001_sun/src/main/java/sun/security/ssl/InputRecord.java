package sun.security.ssl;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * An SSL record as read from the peer:  the header, followed by the
 * data, which is decrypted and whose MAC is checked and stripped before
 * it is read.  Handshake input queues the data of many records in one
 * of these, and feeds the handshake messages to the handshake hashes.
 */
class InputRecord extends ByteArrayInputStream implements Record {

    private MessageDigest	md5 [];
    private MessageDigest	sha [];
    private int			hashed;		// bytes up to here are hashed

    private boolean		formatChecks = true;

    InputRecord() {
	// Room for one header, the largest record data and max_expansion on top.
	super(new byte [header_size + max_record_size + max_expansion]);
	// Data starts after the header; nothing is read or hashed yet.
	count = pos = mark = hashed = header_size;
    }

    byte contentType() {
	return buf [0];
    }

    void disableFormatChecks() {
	formatChecks = false;
    }

    void initHashes(MessageDigest md5[], MessageDigest sha[]) {
	this.md5 = md5;
	this.sha = sha;
    }

    /*
     * Adds the bytes read since the last call to the handshake hashes.
     */
    void doHashes() {
	// Nothing is hashed before initHashes; md5 and sha must have the same length.
	if (md5 == null || pos <= hashed)
	    return;
	for (int i = 0; i < md5.length; i++) {
	    md5 [i].update(buf, hashed, pos - hashed);
	    sha [i].update(buf, hashed, pos - hashed);
	}
	hashed = pos;
    }

    /*
     * Reads the next record from the stream; false at end of stream.
     */
    boolean read(InputStream s) throws IOException {
	int	len;

	// Resets to an empty record, dropping anything left of the last one.
	count = pos = mark = hashed = header_size;
	if (!readFully(s, 0, header_size, true))
	    return false;
	// Big-endian 16 bit length in header bytes 3 and 4, e.g. 0x01 0x02 gives 258.
	len = ((buf [3] & 0xff) << 8) + (buf [4] & 0xff);
	if (formatChecks && (buf [1] != v_major
		|| len > max_record_size + max_expansion))
	    throw new SSLProtocolError("Bad record header, type "
		+ buf [0] + ", version " + buf [1] + "." + buf [2]
		+ ", length " + len);
	// Checked even with format checks off, since buf cannot hold more.
	if (header_size + len > buf.length)
	    throw new SSLProtocolError("Record too long, " + len);
	// End of stream inside the data throws EOFException; only an end before the header counts as
	// clean.
	readFully(s, header_size, len, false);
	count = header_size + len;
	return true;
    }

    private boolean readFully(InputStream s, int off, int len, boolean atStart)
    throws IOException {
	while (len > 0) {
	    int n = s.read(buf, off, len);

	    if (n < 0) {
		// A clean end only when not a single byte of the header has come.
		if (atStart && off == 0)
		    return false;
		throw new EOFException("SSL peer shut down incorrectly");
	    }
	    off += n;
	    len -= n;
	}
	return true;
    }

    void decrypt(CipherBox box) {
	// count then covers only the data that box gives back.
	count = header_size + box.decrypt(buf, header_size,
	    count - header_size);
    }

    /*
     * Checks and strips the MAC at the end of the data.
     */
    boolean checkMAC(MAC mac) {
	// The MAC sits at the end of the data; a record shorter than the MAC is bad.
	int	len = count - header_size - mac.MAClen();

	if (len < 0)
	    return false;

	// compute advances the MAC's sequence number, so it must run once per record, in order.
	byte	m [] = mac.compute(contentType(), buf, header_size, len);

	for (int i = 0; i < m.length; i++) {
	    if (buf [header_size + len + i] != m [i])
		return false;
	}
	// Strips the MAC, so count ends at the data.
	count = header_size + len;
	return true;
    }

    /*
     * Appends the unread data of a handshake record; the queue drops
     * what has been read, hashed and is no more marked.
     */
    void queueHandshake(InputRecord in) {
	// Bytes before keep are read, hashed and unmarked, so they can go. E.g. pos 10, mark 8, hashed
	// 12, count 20 gives keep 8, and 12 bytes move to 0..11.
	int	keep = Math.min(pos, Math.min(mark, hashed));
	int	len = in.count - in.pos;

	// A new buffer only when the kept bytes plus the new data do not fit.
	if (count - keep + len > buf.length) {
	    byte	temp [] = new byte [count - keep + len];

	    System.arraycopy(buf, keep, temp, 0, count - keep);
	    buf = temp;
	} else
	    System.arraycopy(buf, keep, buf, 0, count - keep);
	// Every position shifts down by keep, so each still points at the same byte.
	count -= keep;
	pos -= keep;
	mark -= keep;
	hashed -= keep;

	System.arraycopy(in.buf, in.pos, buf, count, len);
	count += len;
	// in is left fully read.
	in.pos = in.count;
    }
}
