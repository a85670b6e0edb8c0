/*
 * Runs an expiry check once a day on a single alarm thread shared by every instance. When a check
 * falls on or after the expiry date, it prints a notice and shuts the service down. Otherwise it
 * schedules the same alarm again a day later.
 */
package sun.server.http;

import java.util.Date;

import sun.server.Service;
import sun.server.misc.Alarm;
import sun.server.misc.AlarmHandler;
import sun.server.misc.AlarmManager;

/**
 * The <code>License</code> class checks the license every day.
 */

class License implements AlarmHandler {
    HttpService service;
    Date date;
    protected static AlarmManager am = new AlarmManager();

    static {
	// The thread is started once, when the class loads, and serves every License.
	new Thread(am, "License Alarm Manager").start();
    }


    License(Service service, Date date) {
	this.service = (HttpService)service;
	this.date = date;
	Alarm a = new Alarm(this);
	// Check the license every day
	a.setTimeFromNow(1000*60*60*24);
	am.schedule(a);
    }


    public void handleAlarm(Alarm a) {
	// The check uses the alarm's scheduled time rather than reading the clock again.
	if (a.getTime() >= date.getTime()) {
	    System.out.println("The service license has expired on " + date.toString());
	    System.out.println("Please see the the Java Web Server homepage at");
	    System.out.println("http://java.sun.com/products/java-server/");
	    System.out.println("to obtain a new, unexpired copy of this software.");
	    service.shutdown();
	} else {
	    a.setTimeFromNow(1000*60*60*24);
	    am.schedule(a);
	}
    }
}
