/*
 * Base for digests computed in the native library: each update, digest and reset call goes
 * straight to a native method, and finalization releases the native state.
 */
package sun.security.jsafe;

import java.security.MessageDigest;

/**
 * This is a superclass for the message digest engines implemented
 * natively by the "jsafe" library.
 */

public abstract class JSafeDigest extends MessageDigest {
    /**
     * Native handle; no Java code here reads or writes it.
     */
    private long algorithmObj;

    static {
	// native implementation:  same shared library
        System.loadLibrary("jsafe");
	}

    /**
     * Subclasses must set this, since engineGetAlgorithmName returns it as is.
     */
    protected String algorithmName;

    protected JSafeDigest(String name) { super(name); }

    protected void finalize() { nativeFinalize(); }

    private native void nativeFinalize();

    protected void engineUpdate(byte b) { nativeUpdateByte(b); }

    protected void engineUpdate(byte[] input, int offset, int len)
    { nativeUpdateBytes(input, offset, len); }

    protected byte[] engineDigest() { return nativeDigest(); }

    protected void engineReset() { nativeReset(); }

    public String engineGetAlgorithmName() { return algorithmName; }

    private native void nativeUpdateByte(byte b);

    private native void nativeUpdateBytes(byte[] input, int offset, int len);

    private native byte[] nativeDigest();

    private native void nativeReset();
}
