/*
 * Builds and checks the Finished message: an MD5 and a SHA nested hash, each over the sender
 * label, master secret and pad bytes, layered on a digest passed in. The building constructor
 * computes both, the reading constructor takes 16 then 20 bytes from the stream, and verify
 * recomputes and compares.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.MessageDigest;

final
class Finished extends HandshakeMessage
{
    protected int messageType() {
	return ht_finished;
    }

    /* bytes denote "CLNT" ... client sender label */
    static final byte		client [] = { 0x43, 0x4c, 0x4e, 0x54 };

    /* bytes denote "SRVR" ... server sender label */
    static final byte		server [] = { 0x53, 0x52, 0x56, 0x52 };

    byte md5_hash [];
    byte sha_hash [];


    /**
     * Whatever bytes the passed digest already holds enter the inner hash with sender, master
     * secret and pad1; digest() resets it, so the outer hash covers only master secret, pad2 and
     * the inner result. The digest ends reset, so it cannot serve a second calcHash without being
     * refilled.
     */
    private byte[] calcHash(MessageDigest hash_algorithm, 
			     byte[] sender,
			     byte[] master_secret,
			     byte[] pad1,
			     byte[] pad2)
    {
	hash_algorithm.update(sender);
	hash_algorithm.update(master_secret);
	hash_algorithm.update(pad1);
	byte[] temp = hash_algorithm.digest();
	hash_algorithm.reset();
	hash_algorithm.update(master_secret);
	hash_algorithm.update(pad2);
	hash_algorithm.update(temp);
	return hash_algorithm.digest();
    }


 
    Finished(MessageDigest hash_md5, MessageDigest hash_sha,
	     byte[] sender, byte[] master_secret)
    {
	md5_hash = calcHash(hash_md5, sender, master_secret, 
			    MD5mac.MD5_pad1, MD5mac.MD5_pad2);

	sha_hash = calcHash(hash_sha, sender, master_secret,
			    SHAmac.SHA_pad1, SHAmac.SHA_pad2);
    }

    /**
     * Recomputes both hashes and compares the first 16 MD5 and 20 SHA bytes, printing the first
     * mismatching index and returning false.
     */
    public boolean verify(MessageDigest hash_md5, MessageDigest hash_sha,
			   byte[] sender, byte[] master_secret) 
    {

	byte[] hash1 = calcHash(hash_md5, sender, master_secret, 
			    MD5mac.MD5_pad1, MD5mac.MD5_pad2);
	byte[] hash2 = calcHash(hash_sha, sender, master_secret,
			    SHAmac.SHA_pad1, SHAmac.SHA_pad2);

	for (int i = 0; i < 16; i++) {
	    if (md5_hash[i] != hash1[i]) {
		System.out.println("Finished.md5_hash mismatch, byte " + i);
		return false;
	    }
	}
	for (int i = 0; i < 20; i++) {
	    if (sha_hash[i] != hash2[i]) {
		System.out.println("Finished.sha_hash mismatch, byte " + i);
		return false;
	    }
	}
	return true;
    }

    Finished(SSLInputStream s) throws IOException
    {
	md5_hash = new byte[16];
	sha_hash = new byte[20];
	s.read(md5_hash);
	s.read(sha_hash);
    }

    protected int messageLength() {
	// MD5 hash + SHA hash
	return 16 + 20;
    }

    protected void send(SSLOutputStream s) throws IOException
    {
	s.write(md5_hash);
	s.write(sha_hash);
    }

    void print(PrintStream s) throws IOException
    {
	s.println("*** Finished");
    }
}
