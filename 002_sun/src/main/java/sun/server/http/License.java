package sun.server.http;

import java.util.Date;

import sun.server.Server;
import sun.server.misc.Alarm;
import sun.server.misc.AlarmHandler;
import sun.server.misc.AlarmManager;

/** 
 * A class which checks periodically to make
 * sure the server license hasn't expired.
 */

public
class License implements AlarmHandler {
    Server server;
    Date date;
    protected static AlarmManager am = new AlarmManager();

    static {
        // Create our own AlarmManager so we can
	// shutdown the system
	new Thread(am, "License Alarm Manager").start();
    }
    /**
     * The first check runs a day after construction, not immediately.
     */
    License(Server server, Date date) {
        this.server = server;
	this.date = date;
	Alarm a = new Alarm(this);
	a.setTimeFromNow(86400000); // 24 hours
	am.schedule(a);
    }

    public void handleAlarm(Alarm a) {
        // The alarm re-arms itself every day. Once its firing time reaches the expiry date the
        // server shuts down, and no further alarm is scheduled.
        if (a.getTime() >= date.getTime()) {
	    System.out.println("The server license has expired on " +
			       date.toString());
	    System.out.println("Please see the the Java Web Server " + 
			       "homepage at http://products.example/web-server/"); 
	    System.out.println("to obtain a new, unexpired copy " + 
			       "of this software.");
	    server.shutdown();
	    return;
        }
	a.setTimeFromNow(86400000); // 24 hours
	am.schedule(a);
    }
}
