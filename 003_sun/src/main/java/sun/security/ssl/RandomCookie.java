package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

/*
 * Client and Server Hello messages generate "random" data included
 * in the "hello" exchanges and subsequently used in key generation.
 *
 * The first four bytes of this cookie hold the current time in
 * seconds; the rest are random.
 *
 */
final
class RandomCookie {

    byte			random_bytes [];

    /* Generates local randomness for the hello messages */
    RandomCookie(Random generator) {
	long		tm = System.currentTimeMillis () / 1000;
	int		gmt_unix_time;

	// Seconds beyond 2^31 - 1 are clamped to Integer.MAX_VALUE instead of wrapping to a negative
	// int.
	if (tm < Integer.MAX_VALUE)
	    gmt_unix_time = (int) tm;
	else
	    gmt_unix_time = Integer.MAX_VALUE;  // Whoops!

	// Generate a tentative cookie
	random_bytes = new byte [32];
	// All 32 bytes are filled first and then bytes 0..3 are overwritten, which leaves 28 random
	// bytes.
	generator.nextBytes (random_bytes);

     // Overwrite the first four bytes with the time.

	random_bytes [0] = (byte) (gmt_unix_time >> 24);
	random_bytes [1] = (byte) (gmt_unix_time >> 16);
	random_bytes [2] = (byte) (gmt_unix_time >> 8);
	random_bytes [3] = (byte) gmt_unix_time;
    }

    RandomCookie(SSLInputStream s) throws IOException {
	random_bytes = new byte[32];
	s.read(random_bytes, 0, 32);
    }

    void send(SSLOutputStream s) throws IOException {
	s.write(random_bytes, 0, 32);
    }

    /**
     * Prints out a description of the cookie.
     */
    void print (PrintStream s) {
	int time;
	time = ((random_bytes[0] << 24) +
		(random_bytes[1] << 16) +
		(random_bytes[2] << 8) +
		random_bytes[3] << 0);
	s.print(new StringBuffer("GMT: ").append(time).append(" ").toString());
	s.print("bytes = { ");
	// Starts at 4 so the time bytes printed above are skipped.
	for (int i = 4; i < 32; i++) {
	    if (i != 4)
		s.print(", ");
	    s.print(random_bytes[i] & 0x0ff);
	}
	s.println(" }");
    }
}
