package sun.security.ssl;

/*
 * The security state of one SSL connection:  the ciphers and MACs now
 * protecting records read and written, the cipher spec they come from,
 * and the pending cipher spec being negotiated by the handshake, whose
 * ciphers take over when a change_cipher_spec is sent or received.
 */
class Session
{
    protected SSLSocket		conn;

    CipherSpec			spec = new CipherSpec();
    PendingCipherSpec		pending;

    /**
     * Records go unprotected until a change_cipher_spec replaces these.
     */
    CipherBox			readCipher = new CipherNULL();
    CipherBox			writeCipher = new CipherNULL();
    MAC				readMAC = new NullMAC();
    MAC				writeMAC = new NullMAC();

    Session(SSLSocket c)
    {
	conn = c;
    }

    // a client writes with the client keys, a server with the server's
    void changeReadCiphers()
    {
	// A client reads what the server wrote, so it reads with the server-side cipher and MAC. A
	// server does the reverse.
	if (this instanceof ClientSession) {
	    readCipher = pending.newSvrCipher();
	    readMAC = pending.newSvrMAC();
	} else {
	    readCipher = pending.newClntCipher();
	    readMAC = pending.newClntMAC();
	}
    }

    void changeWriteCiphers()
    {
	if (this instanceof ClientSession) {
	    writeCipher = pending.newClntCipher();
	    writeMAC = pending.newClntMAC();
	} else {
	    writeCipher = pending.newSvrCipher();
	    writeMAC = pending.newSvrMAC();
	}
    }

    // the handshake is over:  its cipher spec is now the current one
    void handshakeDone()
    {
	// pending is null afterwards, so both changeReadCiphers and changeWriteCiphers must already
	// have run.
	spec = pending;
	pending = null;
    }

    public String getCipherSuite()
    {
	return spec.toString();
    }
}
