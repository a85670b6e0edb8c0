package sun.security.ssl;

import java.security.PrivateKey;

import sun.security.AuthContext;
import sun.security.x509.X509Cert;

/** A client's authentication context with its key and chain, as the SSL endpoint keeps a server's. */
public class ClientContext {
    public static AuthContext of(PrivateKey key, X509Cert[] chain) throws Exception {
	// An empty context holding just the RSA key and chain, under the keys the endpoint reads for a
	// server.
	AuthContext c = new AuthContext() {};
	c.put(AuthKeys.privateRSA, key);
	c.put(AuthKeys.chainRSA, new CertChain(chain));
	return c;
    }
}
