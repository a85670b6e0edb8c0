package sun.security.ssl;

/*
 * The MAC of records sent before any cipher spec is in force:  empty.
 */
final class NullMAC extends MAC {

    NullMAC() {}

    public int MAClen() {
	return 0;
    }

    public MAC newMAC(byte[] secret) {
	return new NullMAC();
    }

    /**
     * Overridden so no digest is needed; the sequence number never advances.
     */
    byte[] compute(byte type, byte buf[], int offset, int len) {
	return new byte [0];
    }

    public String toString() { return "NULL"; }
}
