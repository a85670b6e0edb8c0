/*
 * Checks that HandshakeInStream reads a big-endian 32-bit integer from a record without
 * sign-extending a byte whose top bit is set.
 */
package sun.security.ssl;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class SSLInputStreamTest {
    // a handshake record holding the four bytes 00 01 80 00
    @Test public void int32WhoseLowHalfHasItsTopBitSet() throws Exception {
	InputRecord r = new InputRecord();
	r.read(new ByteArrayInputStream(new byte[] { 22, 3, 0, 0, 4, 0x00, 0x01, (byte) 0x80, 0x00 }));
	HandshakeInStream in = new HandshakeInStream();
	in.incomingRecord(r);
	// 00 01 80 00 read big-endian is 0x18000, or 98304.
	assertEquals(0x18000, in.getInt32());
    }
}
