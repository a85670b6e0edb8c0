/*
 * The handshake message that ends the server's hello messages; it carries only its type.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

final
class ServerHelloDone extends HandshakeMessage
{
    protected int messageType() {
	return ht_server_hello_done;
    }

    ServerHelloDone()
    {
    }

    /**
     * No body follows, so nothing is read from the stream.
     */
    ServerHelloDone(SSLInputStream s) throws IOException
    {
    }

    protected int messageLength()
    {
	return 0;
    }

    protected void send(SSLOutputStream s) throws IOException
    {
    }

    void print(PrintStream s) throws IOException
    {
	s.println("*** ServerHelloDone");
    }
}
