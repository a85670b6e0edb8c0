/*
 * MD5 digest, computed by the native library after native setup.
 */
package sun.security.jsafe;

public final class MD5 extends JSafeDigest {
    public MD5 () {
	super ("MD5");
	algorithmName = "MD5";
	nativeConstructor ();
    }

    private native void nativeConstructor();
}
