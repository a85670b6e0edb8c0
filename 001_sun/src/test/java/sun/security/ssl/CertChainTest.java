package sun.security.ssl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import sun.security.x509.CertException;

public class CertChainTest {
    // a certificate message whose chain holds no certificate: nothing in it is verified
    @Test public void emptyChainIsRefused() throws Exception {
	try {
	    new CertChain(new byte[0]);
	    fail("empty chain accepted");
	} catch (CertException e) {
	    assertEquals(CertException.verf_CHAIN_LENGTH, e.getVerfCode());
	}
    }
}
