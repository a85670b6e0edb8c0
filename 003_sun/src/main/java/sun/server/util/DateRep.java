package sun.server.util;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A time broken down into its GMT fields: year, month (1-12), day of
 * month, day of week (Calendar.SUNDAY to SATURDAY), hour, minute, second
 * and the milliseconds since midnight. The GMT offset (in milliseconds)
 * is kept apart and is not touched by set().
 */
public class DateRep {
    public long gmt_ms;
    public int gmt_offset;

    public int year;
    public int month;
    public int date;
    public int dayOfWeek;
    public int hour;
    public int minute;
    public int second;
    public int millisecond;

    private static TimeZone gmt = TimeZone.getTimeZone("GMT");

    public void set(long ms) {
	// A new Calendar on each call, so concurrent set calls on different reps share none.
	Calendar c = Calendar.getInstance(gmt);
	c.setTime(new java.util.Date(ms));
	gmt_ms = ms;
	year = c.get(Calendar.YEAR);
	// Calendar months count from 0, so January becomes 1.
	month = c.get(Calendar.MONTH) + 1;
	date = c.get(Calendar.DAY_OF_MONTH);
	dayOfWeek = c.get(Calendar.DAY_OF_WEEK);
	hour = c.get(Calendar.HOUR_OF_DAY);
	minute = c.get(Calendar.MINUTE);
	second = c.get(Calendar.SECOND);
	// For 01:02:03.004 this gives ((1 * 60 + 2) * 60 + 3) * 1000 + 4 = 3723004.
	millisecond = ((hour * 60 + minute) * 60 + second) * 1000
	    + c.get(Calendar.MILLISECOND);
    }
}
