/*
 * Base for client key-exchange messages; subclasses report their algorithm code.
 */
package sun.security.ssl;

abstract
class ClientKeyExchange extends HandshakeMessage
{
    protected int messageType() {
	return ht_client_key_exchange;
    }

    abstract int KeyExchangeAlgorithm();
}
