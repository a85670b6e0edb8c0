/*
 * MD2 digest, computed by the native library after native setup.
 */
package sun.security.jsafe;

public final class MD2 extends JSafeDigest {
    public MD2 () {
	super ("MD2");
	algorithmName = "MD2";
	nativeConstructor ();
    }

    private native void nativeConstructor();
}
