/*
 * Empty handshake message: nothing is read, messageLength is 0 and send writes nothing, so only
 * the type byte and a zero 24-bit length go out.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;

final
class HelloRequest extends HandshakeMessage
{
    protected int messageType() {
	return ht_hello_request;
    }

    HelloRequest()
    {
    }

    HelloRequest(SSLInputStream s) throws IOException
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
	s.println("*** HelloRequest (empty)");
    }
}
