package sun.security.ssl;

/**
 *
 * Defines constants that describe the format of an SSL record.
 *
 */

interface Record {


    // record content types

    byte    ct_change_cipher_spec = 20;
    byte    ct_alert = 21;
    byte    ct_handshake = 22;

    byte    ct_application_data = 23;

    /**
     * Largest record payload, 16384 bytes (2^14).
     */
    int     max_record_size = 16384;
    /**
     * Protocol version 3.0, as a major and a minor byte.
     */
    byte    v_major = 3;
    byte    v_minor = 0;


    // exactly how big is the header on an SSL record?

    int     header_size = 5;

    // exactly how much expansion do we expect due to the record header,
    // MAC, padding, compression, encryption...

    int     max_expansion = 1024;

    int     trailer_data = 128;


    // debugging switches; the first one controls handshake
    // message I/O, the second all record I/O.

    boolean dbg_handshake_data = false;
    /**
     * Both switches are compile-time constants, so code guarded by them is dropped while they are
     * false.
     */
    boolean dbg_record_trace = false;
}
