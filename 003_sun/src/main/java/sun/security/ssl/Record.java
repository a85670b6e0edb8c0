package sun.security.ssl;

/*
 * This file contains definitions that are common to all SSL protocol
 * framing layer records.
 * 
 */
interface Record {
    static final byte ct_change_cipher_spec	= 20;
    static final byte ct_alert			= 21;
    static final byte ct_handshake		= 22;
    static final byte ct_application_data	= 23;

    static final byte v_major = 3;	// major SSL version
    static final byte v_minor = 0;	// minor SSL version

    /*
     * SSL records are limited in length to 16K without the record
     * header, and this header is five bytes.
     */
    static final int headerSize = 5;
    static final int header_size = headerSize;

    static final int maxExpansion = 1024;
    static final int max_expansion = maxExpansion;
    static final int trailerSize = 20;

    // XXX equivalent to "SSL3_RT_MAX_PLAIN_LENGTH"
    // NOTE:  much code takes record size for use in
    // Application data allocations ... we don't make separate output
    // records besides the ones the app explicitly requests.  Good for now.
    static final int maxDataSize = 16384;
    /**
     * maxRecordSize below works out to 5 + 1024 + 16384 + 20 = 17433 bytes.
     */
    static final int max_record_size = maxDataSize;

    // max of hdr + 16K data & padding + post-data SSLv3 trailer
    static final int maxRecordSize = (headerSize + maxExpansion + maxDataSize
	    + trailerSize);


    /**
     * These are compile-time false constants, so the compiler can drop code guarded by them.
     */
    static final boolean dbg_handshake_data		= false;
    static final boolean dbg_record_trace		= false;
    static final boolean dbg_record_plaintext	= false;
}
