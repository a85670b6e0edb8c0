/*
 * Client-side Session that only hands its socket to Session.
 */
package sun.security.ssl;

final
class ClientSession extends Session
{
    ClientSession(SSLSocket c)
    {
	super(c);
    }
}
