/*
 * Base of the server key exchange handshake message; it fixes the message type, and each subclass
 * supplies its key exchange algorithm.
 */
package sun.security.ssl;

abstract
class ServerKeyExchange extends HandshakeMessage
{
    protected int messageType() {
	return ht_server_key_exchange;
    }

    abstract int KeyExchangeAlgorithm();
}
