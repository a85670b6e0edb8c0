package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

/*
 * handshake message ... note that view of handshake stream is a
 * single message, making this a fault-intolerant abstraction.
 */
abstract
class HandshakeMessage
{
    protected final static boolean mesg_debug = false;

    /*
     * HANDSHAKE MESSAGE TYPES  ... for inputs, these tell us
     * what operation to implement.
     *
     * For outputs, these tell what kind of message to send.
     */

    static final byte		ht_hello_request               =  0;
    static final byte		ht_client_hello                =  1;
    static final byte		ht_server_hello                =  2;
    static final byte		ht_certificate                 = 11;
    static final byte		ht_server_key_exchange         = 12;
    static final byte		ht_certificate_request         = 13;
    static final byte		ht_server_hello_done           = 14;
    static final byte		ht_certificate_verify          = 15;
    static final byte		ht_client_key_exchange         = 16;
    static final byte		ht_finished                    = 20;

    protected abstract int messageType();
    
    /**
     * Header is 1 type byte plus a 3-byte length, then the body. messageLength is called twice, so
     * it must return the same value both times. Lengths above 0x1000000 are refused.
     */
    public final void write(SSLOutputStream s) throws IOException
    {
	int		mesg_len = messageLength();

	if (mesg_len > 0x1000000)
	    throw new SSLException("Handshake message too big, type = "
				+ messageType() + ", len = " + mesg_len);

	s.write(messageType());
	s.putInt24(messageLength());
	send(s);
    }

    /**
     * Body length only, excluding the 4-byte header.
     */
    protected abstract int messageLength();
    protected abstract void send(SSLOutputStream s) throws IOException;

    abstract void print(PrintStream p) throws IOException;
}
