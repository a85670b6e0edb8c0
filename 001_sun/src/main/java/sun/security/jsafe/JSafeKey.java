package sun.security.jsafe;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;

import sun.security.x509.AlgorithmId;
import sun.security.x509.X509Key;

/**
 * Common base for keys used by the native "jsafe" library.  A key
 * keeps its X.509 encoding and must be committed to the native layer
 * through init() before it is used.
 */

public abstract class JSafeKey extends X509Key {

    JSafeKey() {}

    static {
	// native implementation:  same shared library
        System.loadLibrary("jsafe");
    }

    boolean initted = false;
    /**
     * Filled in by init() and read by JSafeSig.initKey right after it; before init() it is 0.
     */
    long keyObj;

    JSafeKey (AlgorithmId alg) {
	this();
	algid = alg;
    }

    /**
     * Writes the whole encoding from encode() in a single write.
     */
    protected /* override */ void encode (OutputStream out)
    throws InvalidKeyException, IOException {
	out.write (encode ());
    }

    public abstract void init () throws InvalidKeyException;

    native protected void finalize ();
}
