package sun.server.util;

/**
 * The current time, as last set by the FormattedDateUpdater (about once
 * a second), so that the many readers need not ask the system each time.
 */
public class FormattedDate {
    /**
     * Indexed 0 to 11, so DateRep.month, which runs 1 to 12, needs 1 subtracted.
     */
    protected static final byte[][] months = {
	{'J','a','n'}, {'F','e','b'}, {'M','a','r'}, {'A','p','r'},
	{'M','a','y'}, {'J','u','n'}, {'J','u','l'}, {'A','u','g'},
	{'S','e','p'}, {'O','c','t'}, {'N','o','v'}, {'D','e','c'}
    };

    /**
     * Set at class load, so readers see a time even before the first update.
     */
    private static long time = System.currentTimeMillis();

    public static long getTime() {
	return time;
    }

    public static void getTime(DateRep rep) {
	rep.set(time);
    }

    public static void setTime(long ms) {
	// Readers see this value until the next call.
	time = ms;
    }
}
