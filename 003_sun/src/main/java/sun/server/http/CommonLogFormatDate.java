/*
 * Builds the bracketed access-log date stamp, either in GMT or in the default time zone, and keeps
 * the last string of each kind. Both synchronized getters fill a DateRep and pass it to
 * dateRepToString, which writes fixed positions into a 28-byte buffer.
 */
package sun.server.http;

import java.util.TimeZone;

import sun.server.util.DateRep;
import sun.server.util.FormattedDate;

class CommonLogFormatDate extends FormattedDate {
    private static TimeZone time_zone = TimeZone.getDefault();

    private static long cached_gmt_ms;
    private static String cached_gmt_rep;
    private static long cached_local_ms;
    private static String cached_local_rep;

    /**
     * Every field has a fixed width. Date, hour, minute and second must be below 100, the year
     * must be below 10000, and month must run from 1 to 12, since it indexes months after
     * subtracting one.
     */
    private static String dateRepToString(DateRep rep) {
	byte [] b = new byte[28];

	// [dd/Mmm/yyyy:hh:mm:ss -0800]
	b[0] = '[';
	b[1] = (byte)(48 + (rep.date / 10));
	b[2] = (byte)(48 + (rep.date % 10));
	b[3] = '/';
	for (int i = 0; i < 3; i++) {
	    b[4 + i] = months[rep.month - 1][i];
	}
	b[7] = '/';
	// Peels off one decimal digit per step, so a year of 1234 is written as '1', '2', '3', '4'.
	int temp = rep.year;
	b[8] = (byte)(48 + (temp / 1000));
	temp -= (temp / 1000) * 1000;
	b[9] = (byte)(48 + (temp / 100));
	temp -= (temp / 100) * 100;
	b[10] = (byte)(48 + (temp / 10));
	temp -= (temp / 10) * 10;
	b[11] = (byte)(48 + temp);

	b[12] = ':';
	b[13] = (byte)(48 + (rep.hour / 10));
	b[14] = (byte)(48 + (rep.hour % 10));
	b[15] = ':';
	b[16] = (byte)(48 + (rep.minute / 10));
	b[17] = (byte)(48 + (rep.minute % 10));
	b[18] = ':';
	b[19] = (byte)(48 + (rep.second / 10));
	b[20] = (byte)(48 + (rep.second % 10));

	b[21] = ' ';

	// A zero offset is written as -0000 rather than +0000.
	if (rep.gmt_offset == 0) {
	    b[22] = '-';
	    b[23] = '0';
	    b[24] = '0';
	    b[25] = '0';
	    b[26] = '0';
	} else {
	    b[22] = (byte)((rep.gmt_offset < 0) ? '-' : '+');
	    // gmt_offset is in milliseconds. For example, -28800000 is 480 minutes, which splits into
	    // hours 08 and minutes 00 and is written as -0800.
	    int abs_gmt_offset = Math.abs(rep.gmt_offset) / 60000;
	    temp = abs_gmt_offset / 60;
	    b[23] = (byte)(48 + (temp / 10));
	    b[24] = (byte)(48 + (temp % 10));
	    temp = abs_gmt_offset % 60;
	    b[25] = (byte)(48 + (temp / 10));
	    b[26] = (byte)(48 + (temp % 10));
	}

	b[27] = ']';

	// This deprecated constructor uses 0 as the high byte, so each byte becomes the char with the
	// same value.
	return new String(b, 0, 0, 28);
    }

    static synchronized
    String currentGmtTime() {
	// The cache fields are static and shared between callers, which is why this method is
	// synchronized. A new string is built only when FormattedDate.getTime differs from the stored
	// value.
	if (cached_gmt_ms != (FormattedDate.getTime())) {
	    DateRep rep = new DateRep();
	    FormattedDate.getTime(rep);
	    cached_gmt_ms = rep.gmt_ms;
	    cached_gmt_rep = dateRepToString(rep);
	}
	return cached_gmt_rep;
    }
    static synchronized
    String currentLocalTime() {
	if (cached_local_ms != (FormattedDate.getTime())) {
	    DateRep rep = new DateRep();
	    long now = FormattedDate.getTime();
	    rep.set(now);
	    // Calendar months start at 0, so rep.month, which starts at 1, is reduced by one. The
	    // millisecond offset is then added to now, so that rep's fields show local clock time.
	    rep.gmt_offset = time_zone.getOffset(java.util.GregorianCalendar.AD,
						 rep.year, rep.month - 1, rep.date,
						 rep.dayOfWeek,
						 rep.millisecond);
	    // Convert to local time to get local time representation.
	    rep.set(now + rep.gmt_offset);
	    cached_local_ms = rep.gmt_ms;
	    cached_local_rep = dateRepToString(rep);
	}
	return cached_local_rep;
    }
}
