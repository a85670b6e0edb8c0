package sun.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;

/**
 * An SSL record being written to the peer:  the header, then data
 * of one content type.  When sent, the data gets its MAC and is
 * encrypted; the record is then empty and ready for more data.
 * Handshake output also feeds what is written to the handshake hashes.
 */
class OutputRecord extends ByteArrayOutputStream implements Record {

    private byte		contentType;

    private MessageDigest	md5 [];
    private MessageDigest	sha [];
    private int			hashed;		// bytes up to here are hashed

    OutputRecord(byte type) {
	// Starting room for the header, the largest data and max_expansion.
	super(header_size + max_record_size + max_expansion);
	contentType = type;
	count = hashed = header_size;
    }

    byte contentType() {
	return contentType;
    }

    // room left for data in this record
    int available() {
	// Counts only max_record_size, so max_expansion stays free for the MAC and encryption.
	return header_size + max_record_size - count;
    }

    void initHashes(MessageDigest md5[], MessageDigest sha[]) {
	this.md5 = md5;
	this.sha = sha;
    }

    /*
     * Adds the bytes written since the last call to the handshake hashes.
     */
    void doHashes() {
	if (md5 == null || count <= hashed)
	    return;
	for (int i = 0; i < md5.length; i++) {
	    md5 [i].update(buf, hashed, count - hashed);
	    sha [i].update(buf, hashed, count - hashed);
	}
	hashed = count;
    }

    boolean isEmpty() {
	return count == header_size;
    }

    /**
     * The MAC goes after the data and before encryption, so it is encrypted too.
     */
    void addMAC(MAC mac) {
	byte	m [] = mac.compute(contentType, buf, header_size,
	    count - header_size);

	write(m, 0, m.length);
    }

    void encrypt(CipherBox box) {
	count = header_size + box.encrypt(buf, header_size,
	    count - header_size);
    }

    /*
     * Writes the record, with its header, to the stream and empties it.
     */
    void write(OutputStream s) throws IOException {
	int	len = count - header_size;

	// The header is filled in last, once len is final after the MAC and encryption.
	buf [0] = contentType;
	buf [1] = v_major;
	buf [2] = v_minor;
	// Big-endian length, e.g. 300 gives 0x01, 0x2C.
	buf [3] = (byte) (len >> 8);
	buf [4] = (byte) len;
	s.write(buf, 0, count);
	s.flush();
	// The record is reused: empty again, with nothing hashed.
	count = hashed = header_size;
    }
}
