package sun.server.http.security;

/**
 * The nonce given to a client address and the time it was made.
 */
class NonceTableElement {
    /**
     * Fields are set directly, and a new element has a null nonce and time 0.
     */
    String nonce;
    long timeStamp;
}
