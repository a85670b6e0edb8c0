/*
 * Holds the 32-byte handshake random. Bytes 0 to 3 are the current time in seconds, big-endian,
 * and the other 28 come from a SecureRandom. The second constructor reads the 32 bytes from a
 * stream instead, send writes them back out, and print decodes the time.
 */
package sun.security.ssl;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;
import java.util.Random;

/**
 *
 * This "random cookie" is used to ensure handshake message freshness.
 */


final class RandomCookie {

    byte random_bytes [];

    private static final SecureRandom defaultGenerator = new SecureRandom();


    RandomCookie(Random generator)
    {
        // Any generator that is not a SecureRandom, including null, is swapped for the shared
        // default.
        if (!(generator instanceof SecureRandom))
            generator = defaultGenerator;
        long	time = System.currentTimeMillis ();
        int 	gmt_random;

        // Milliseconds become seconds; values at or above Integer.MAX_VALUE are clamped so the int
        // cast cannot wrap negative.
        time /= 1000;
        if (time < Integer.MAX_VALUE)
            gmt_random = (int) time;
        else
            gmt_random = Integer.MAX_VALUE;

        random_bytes = new byte [32];

        // big-endian:
        random_bytes [0] = (byte)(gmt_random >> 24);
        random_bytes [1] = (byte)(gmt_random >> 16);
        random_bytes [2] = (byte)(gmt_random >> 8);
        random_bytes [3] = (byte) gmt_random;

        // Seven passes fill bytes 4 to 31, and each int is stored low byte first.
        for (int i = 4; i < 32; i += 4) {
            int	rand;

            rand = generator.nextInt ();
            random_bytes [i] = (byte) rand;
            random_bytes [i + 1] = (byte) (rand >> 8);
            random_bytes [i + 2] = (byte) (rand >> 16);
            random_bytes [i + 3] = (byte) (rand >> 24);
        }
    }


    RandomCookie (SSLInputStream s)
        throws IOException
    {
        random_bytes = new byte [32];
        s.read (random_bytes, 0, 32);
    }


    void send (SSLOutputStream s)
        throws IOException
    {
        s.write (random_bytes, 0, 32);
    }


    void print (PrintStream s)
    {
        // Only the top byte is left unmasked, because its sign bit belongs at bit 31 of the
        // result.
        int	gmt = (random_bytes [0] << 24)
                      + ((random_bytes [1] & 0xff) << 16)
                      + ((random_bytes [2] & 0xff) << 8)
                      + (random_bytes [3] & 0xff);

        s.print ("GMT: " + gmt + " ");
        s.print ("bytes = { ");
        for (int i = 4; i < 32; i++) {
            if (i != 4)
                s.print (", ");
            s.print (0xff & (int)random_bytes [i]);
        }
        s.println (" }");
    }

}
