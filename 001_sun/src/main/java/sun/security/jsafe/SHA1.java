/*
 * Creates a SHA-1 digest, naming it before the native constructor runs.
 */
package sun.security.jsafe;

public final class SHA1 extends JSafeDigest {

    public SHA1() {
      super("SHA-1");
      algorithmName = "SHA-1";
      nativeConstructor();	
    }

    private native void nativeConstructor();
}
