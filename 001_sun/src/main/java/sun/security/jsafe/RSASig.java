/*
 * Specialises the JSafe signature base for RSA. It accepts two RSA algorithm identifiers and sets
 * siglimit to 256 for either one. It supplies RSAKeyGen for key generation and parses private keys
 * as RSAPrivateKey, recording their algorithm id.
 */
package sun.security.jsafe;

import java.security.InvalidKeyException;

import sun.security.x509.AlgorithmId;

abstract class RSASig extends JSafeSig {
  
    protected RSASig(String name) {
	super(name);
    }

    protected boolean checkKeyAlg(AlgorithmId oid) {
      if ((oid.equals(AlgorithmId.RSAEncryption_oid ))) 
	  { siglimit = 256; return true; }
      if ((oid.getOID().toString().equals("2.5.8.1.1"))) 
	  { siglimit = 256; return true; }
	return false;
    }

    protected KeyGen getKeyGen() {
	return new RSAKeyGen();
    }

    protected void parsePrivateKey(byte[] key, String format) throws InvalidKeyException {
	RSAPrivateKey p = new RSAPrivateKey(key, format);
	keyAlg = p.getAlgorithmId();
	privateKey = p;
    }
    
}
