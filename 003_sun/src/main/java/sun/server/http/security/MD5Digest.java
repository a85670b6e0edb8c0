package sun.server.http.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Implementation of MD5 HTTP digest.
 */

class MD5Digest {

    /**
     * Compute H(string).
     */
    private static synchronized byte[] getMD5Digest(String data)
	throws NoSuchAlgorithmException
    {
	MessageDigest md;
	byte buffer[];

	// The buffer holds one byte per char. This getBytes form keeps only the low 8 bits of each
	// char, so chars above U+00FF lose their high byte.
	buffer = new byte[data.length()];
	md = MessageDigest.getInstance("MD5");
	data.getBytes(0, data.length(), buffer, 0);
	md.update(buffer, 0, buffer.length);
	return md.digest();
    }


    /**
     * Compute H(string), and return it as a string.
     */
    public static String hash(String data)
	throws NoSuchAlgorithmException
    {
	return MD5Encoder.encode(getMD5Digest(data));
    }


    /**
     * Compute KD(H(user-info), String(nonce-info)) for
     * MD5 HTTP digest.
     */
    
    public static String computeDigest(String user, String pass,
				       String realm,
				       String method, String uri,
				       String nonce
				       )
	throws NoSuchAlgorithmException
    {
	String A1, HA1, A2, HA2, result;

	// print has an empty body, so these calls write nothing, including the passphrase and A1.
	print(user+" "+pass+" "+method+" "+uri+" "+nonce);

	// calculate H(A1)
	A1 = user+":"+realm+":"+pass;
	HA1 = MD5Digest.hash(A1);
	print("A1 = "+A1);
	print("H(A1) = "+HA1);

	// calculate H(A2)	
	A2 = method+":"+uri;
	HA2 = MD5Digest.hash(A2);
	print("A2 = "+A2);
	print("H(A2) = "+HA2);

	// combine H(A1), nonce and H(A2)
	A1 = HA1+":"+nonce+":"+HA2;
	result = MD5Digest.hash(A1);
	print("final = "+ A1);
	print("H(final) = "+result);

	return result;
    }


    // debug only
    private static void print(String nfo) {
    }
}
