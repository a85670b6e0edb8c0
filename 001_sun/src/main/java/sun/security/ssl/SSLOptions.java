package sun.security.ssl;

/**
 * The enabled cipher suites are a subset of getSupportedCipherSuites, which also lists suites that
 * are disabled.
 */
public interface SSLOptions {
    /**
     * Returns the cipher suites available for use with SSL.
     * This includes suites which are not currently enabled.
     */
    String[] getSupportedCipherSuites();

    /**
     * Returns the cipher suites which are currently enabled for
     * use by SSL connections.
     */
    String[] getEnabledCipherSuites();

    /**
     * Sets the cipher suites enabled for use.
     */
    void setEnabledCipherSuites(String suites[]);

    /**
     * Returns the active cipher suite used by this socket.
     */
    String getActiveCipherSuite();

    /**
     * Returns the identity of the peer which was established as part of
     * defining the session.
     */
    CertChain getPeerCertificateChain() throws SSLPeerUnverified;
}
