package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

/**
 *
 * This is the base class for all special cases of the signature field
 * in the RSA ServerKeyExchange handshake message.
 *
 */

abstract class SSLSignature {

    /**
     * These are the values signature_type returns.
     */
    static final int sig_anonymous = 0;
    static final int sig_rsa = 1;
    static final int sig_dsa = 2;

    abstract int signature_type();

    /**
     * Byte count of the signature alone, without its two-byte length prefix.
     */
    abstract int length();

    abstract void send(SSLOutputStream s) throws IOException;

    abstract void print(PrintStream s);
}
