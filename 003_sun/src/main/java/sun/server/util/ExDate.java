/*
 * Extends Date with an RFC 1123 date string for HTTP headers and a cookie-style variant of it; the
 * constructors only pass their arguments on to Date.
 */
package sun.server.util;

import java.util.Date;

public class ExDate extends Date {	    
    /**
     * constructors 
     */
    public ExDate() {
	super();
    }
    public ExDate(int year, int month, int date) {
	super(year, month, date);
    }
    public ExDate(int year, int month, int date, 
		    int hrs, int min) {
	super(year, month, date, hrs, min);
    }
    public ExDate(int year, int month, int date, 
		    int hrs, int min, int sec) {
	super(year, month, date, hrs, min, sec);
    }
    public ExDate(long date) {
	super(date);
    }
    public ExDate(String s) {
	super(s);
    }

    private static final String[] DAYS_OF_WEEK = { 
	"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat" };

    public String toGMTString(){
	// follows RFC1123 standard
	StringBuffer buf = new StringBuffer(29);
	// Date.toGMTString gives e.g. "6 Nov 1994 08:49:37 GMT"; parsing it without "GMT" as local
	// time lets getDay and getDate read the GMT weekday and day, then the time is restored, giving
	// "Sun, 06 Nov 1994 08:49:37 GMT".
	long saveTime = super.getTime();
	super.setTime(Date.parse(super.toGMTString().substring(0, super.toGMTString().length() - 3)));
	int day_of_week = this.getDay();
	int day_of_month = this.getDate();
	super.setTime(saveTime);
	return buf.append(DAYS_OF_WEEK[day_of_week]).append(day_of_month < 10 ? ", 0" : ", ").append(super.toGMTString()).toString();
    }
    public String toCookieString() {
	String date = this.toGMTString();
	// The second and third spaces become dashes: "Sun, 06-Nov-1994 08:49:37 GMT".
	int firstDash = date.indexOf(" ", date.indexOf(" ") + 1);
	int secondDash = date.indexOf(" ", firstDash + 1);
	return date.substring(0, firstDash).concat("-").concat(date.substring(firstDash + 1, secondDash)).concat("-").concat(date.substring(secondDash + 1, date.length()));
    }
}
