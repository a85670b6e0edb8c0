package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

/*
 * This may be used when both signing and verification for a signature
 * are not supported.  It is not a null signature, it is just trivially
 * verified.
 */
final class AnonymousSignature extends SSLSignature {

    int signature_type() { return sig_anonymous; }

    /**
     * A zero length and an empty send mean no signature bytes appear on the wire.
     */
    int length() { return 0; }

    void send (SSLOutputStream s) throws IOException { }

    void print (PrintStream s) { s.println("Anonymous 'signature'"); }
}
