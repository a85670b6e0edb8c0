package sun.security.ssl;

import java.util.Random;

class CipherSpec
{
    /**
     * Field initializers run before this body, so this first setCipherType sees is_exportable
     * already true; both prototypes stay null algorithms until a suite is chosen.
     */
    CipherSpec() { setCipherType(bca_null); setMAC(maca_null); }
    //
    // Flag indicating if ciphers with exportable keys are in force.
    //
    protected boolean is_exportable = true; // assume worst case

    //
    // Key exchange algorithms
    //
    static final int		kea_null = 0;
    static final int		kea_rsa = 1;
    static final int		kea_rsa_export = 2;
    static final int		kea_dh_rsa = 3;
    static final int		kea_dh_dss = 4;
    static final int		kea_dhe_rsa = 5;
    static final int		kea_dhe_dss = 6;
    static final int		kea_dh_anon = 7;
    static final int		kea_fortezza_dms = 8;

    protected int		key_exchange_algorithm = kea_null;

    //
    // Keys determined by cipher spec and master secret ...
    //
    protected byte		clntWriteKey [], svrWriteKey [];
    protected byte		clntWriteIV [], svrWriteIV [];

    //
    // Record/Block ciphers require key, IV, some IV/crypto state
    //
    static final int		ct_stream = 0;
    static final int		ct_block = 1;

    static final int		bca_null = 0;
    static final int		bca_rc4 = 1;
    static final int		bca_rc2 = 2;
    static final int		bca_des = 3;
    static final int		bca_3des = 4;
    static final int		bca_des40 = 5;
    static final int		bca_fortezza = 6;
    static final int		bca_idea = 7;

    protected CipherBox		algCipher;

    /**
     * The prototype depends on is_exportable at call time, which is why maybeSetCipherSuite
     * assigns the flag before calling this.
     */
    protected void setCipherType(int cipherType) {
	algCipher = CipherBox.newCipher(cipherType, is_exportable);
    }
    /**
     * Each call makes a new CipherBox from the prototype with the client write key and IV;
     * newSvrCipher does the same with the server arrays.
     */
    public CipherBox newClntCipher() {
	return algCipher.newCipherBox(clntWriteKey, clntWriteIV);
    }
    public CipherBox newSvrCipher() {
	return algCipher.newCipherBox(svrWriteKey, svrWriteIV);
    }


    //
    // MAC secrets
    //
    protected byte		clntMacSecret [], svrMacSecret [];

    protected static final int	maca_null = 0;
    protected static final int	maca_md5 = 1;
    protected static final int	maca_sha = 2;

    protected MAC		algMAC;

    /**
     * Any code outside the three maca_ values throws IllegalArgumentException, which
     * maybeSetCipherSuite catches and reports as false.
     */
    protected void setMAC(int macType) {
	switch (macType) {
	case maca_null:
	    algMAC = new NullMAC();
	    break;
	case maca_md5:
	    algMAC = new MD5mac();
	    break;
	case maca_sha:
	    algMAC = new SHAmac();
	    break;
	default:
	    throw new IllegalArgumentException("MAC type = " + macType);
	}
    }
    /**
     * A new MAC from the prototype keyed with the client secret; newSvrMAC uses the server secret.
     */
    public MAC newClntMAC() {
	return algMAC.newMAC(clntMacSecret);
    }
    public MAC newSvrMAC() {
	return algMAC.newMAC(svrMacSecret);
    }

    //
    // The supported cipher suites are shared by all instances.
    //
    static String supportedCipherSuites[] = {
	"SSL_RSA_WITH_RC4_128_MD5",
	"SSL_RSA_WITH_RC4_128_SHA",
	"SSL_RSA_EXPORT_WITH_RC4_40_MD5",
	"SSL_RSA_WITH_NULL_MD5",
	"SSL_RSA_WITH_NULL_SHA",
	"SSL_RSA_EXPORT_WITH_DES40_CBC_SHA",
	"SSL_RSA_WITH_DES_CBC_SHA",
	"SSL_RSA_WITH_3DES_EDE_CBC_SHA",
    };
    /**
     * Null until setEnabledCipherSuites runs; in that state isEnabled throws NullPointerException,
     * which maybeSetCipherSuite's catch turns into false, so no suite is accepted.
     */
    private String enabledCipherSuites[];

    /**
     * Returns the shared static array itself, so a caller that changes an element changes it for
     * every instance.
     */
    public String[] getSupportedCipherSuites()
    {
	return supportedCipherSuites;
    }

    public void setEnabledCipherSuites(String[] suites)
    {
	this.enabledCipherSuites = suites;
    }

    private boolean isEnabled(String ss)
    {
	for (int i = 0; i < enabledCipherSuites.length; i++) {
	    if (enabledCipherSuites[i].equals(ss)) {
		return true;
	    }
	}
	return false;
    }

    /**
     * Only b1 == 0 with b2 in 0x01–0x05 or 0x08–0x0A can succeed; each such code needs its name in
     * the enabled list, then sets exportability, key exchange, cipher and MAC in that order. Every
     * other code, and any exception thrown while building the prototypes, yields false.
     */
    protected boolean maybeSetCipherSuite(byte b1, byte b2)
    {
	// if anything goes wrong when setting (usually, the need to
	// find some cipher/mac object) return false

	try {
	    switch (b1) {
	    case 0:
		switch (b2) {

		case 0x08:
		    if (!isEnabled("SSL_RSA_EXPORT_WITH_DES40_CBC_SHA")) {
			return false;
		    }
		    is_exportable = true;
		    key_exchange_algorithm = kea_rsa_export;
		    setCipherType(bca_des40);
		    setMAC(maca_sha);
		    return true;
		case 0x09:
		case 0x0A:
		    // Example: b2 = 0x0A checks the 3DES name and selects bca_3des; 0x09 checks the DES
		    // name and selects bca_des.
		    if (!isEnabled(b2 == 0x09 ? "SSL_RSA_WITH_DES_CBC_SHA"
				: "SSL_RSA_WITH_3DES_EDE_CBC_SHA")) {
			return false;
		    }
		    is_exportable = false;
		    key_exchange_algorithm = kea_rsa;
		    setCipherType(b2 == 0x09 ? bca_des : bca_3des);
		    setMAC(maca_sha);
		    return true;

		case 0x07:
		case 0x0B:
		case 0x0C:
		case 0x0D:
		case 0x0E:
		case 0x0F:
		case 0x10:
		    return false;	// unsupported cipher suites

		case 0x11:
		case 0x12:
		case 0x13:
		case 0x14:
		case 0x15:
		case 0x16:
		    return false;	// unsupported cipher suites

		case 0x00: return false;

		case 0x01:
		    if (!isEnabled("SSL_RSA_WITH_NULL_MD5")) {
			return false;
		    }
		    is_exportable = true;
		    key_exchange_algorithm = kea_rsa;
		    setCipherType(bca_null);
		    setMAC(maca_md5);
		    return true;
		case 0x02:
		    if (!isEnabled("SSL_RSA_WITH_NULL_SHA")) {
			return false;
		    }
		    is_exportable = true;
		    key_exchange_algorithm = kea_rsa;
		    setCipherType(bca_null);
		    setMAC(maca_sha);
		    return true;
		case 0x03:
		    if (!isEnabled("SSL_RSA_EXPORT_WITH_RC4_40_MD5")) {
			return false;
		    }
		    is_exportable = true;
		    key_exchange_algorithm = kea_rsa_export;
		    setCipherType(bca_rc4);
		    setMAC(maca_md5);
		    return true;
		case 0x04:
		    if (!isEnabled("SSL_RSA_WITH_RC4_128_MD5")) {
			return false;
		    }
		    is_exportable = false;
		    key_exchange_algorithm = kea_rsa;
		    setCipherType(bca_rc4);
		    setMAC(maca_md5);
		    return true;
		case 0x05:
		    if (!isEnabled("SSL_RSA_WITH_RC4_128_SHA")) {
			return false;
		    }
		    is_exportable = false;
		    key_exchange_algorithm = kea_rsa;
		    setCipherType(bca_rc4);
		    setMAC(maca_sha);
		    return true;

		case 0x06: return false;
		default: return false;
		}

	    default: return false;
	    }

	} catch (Exception e) { return false; }
    }


    //
    // Peer certificates
    //
    protected CertChain		peerCerts;

    /**
     * Throws SSLPeerUnverified until peerCerts has been set.
     */
    public CertChain getPeerCerts() throws SSLPeerUnverified
    {
	if (peerCerts != null) {
	    return peerCerts;
	}
	throw new SSLPeerUnverified("XXX");
    }



    /**
     * Example: kea_rsa_export with is_exportable true gives "SSL_RSA_EXPORT_WITH_" followed by the
     * string forms of algCipher and algMAC joined by an underscore.
     */
    public String toString()
    {
	String s = "";

	switch (key_exchange_algorithm) {
	case kea_rsa:		s = "RSA"; break;

	case kea_null:		s = "NULL"; break;
	case kea_dh_rsa:	s = "DH_RSA"; break;
	case kea_dh_dss:	s = "DH_RSA"; break;
	case kea_dhe_rsa:	s = "DHE_RSA"; break;
	case kea_dhe_dss:	s = "DHE_DSS"; break;
	case kea_dh_anon:	s = "DH_anon"; break;
	case kea_fortezza_dms:	s = "FORTEZZA_DMS"; break;
	case kea_rsa_export:	s = "RSA"; break;
	default:		s = "<illegal>";
	}

	return "SSL_" + s
	    + (is_exportable ? "_EXPORT" : "") + "_WITH_"
	    + algCipher + "_" + algMAC;
    }

    /**
     * One Random shared by all instances; ClientPendingCipherSpec passes it to PreMasterSecret.
     */
    protected static Random generator = new Random();
}
