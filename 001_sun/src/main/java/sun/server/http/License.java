/*
 * Checks a license expiry date once a day and calls shutdown on the server once it has passed,
 * using one alarm manager thread that starts when the class loads.
 */
package sun.server.http;

import java.util.Date;

import sun.server.Server;
import sun.server.misc.Alarm;
import sun.server.misc.AlarmHandler;
import sun.server.misc.AlarmManager;

public class License 
    implements AlarmHandler
{
    Server server;
    Date date;
    protected static AlarmManager am = new AlarmManager();
    static {
	Thread t = new Thread(am, "License Alarm Manager");
	t.start();
    }

    License(Server server, Date d)
    {
	this.server = server;
	date = d;

	Alarm a = new Alarm(this);
	// 24 * 60 * 60 * 1000 ms is one day, so the first check runs a day after construction.
	a.setTimeFromNow(24 * 60 * 60 * 1000);
	am.schedule(a);
    }

    public void handleAlarm(Alarm alarm)
    {
	// If the date has not passed yet, the same alarm is rescheduled for another day.
	if (alarm.getTime() >= date.getTime()) {
	    System.out.println("The server license has expired on " + date.toString());
	    server.shutdown();
	}
	else {
	    alarm.setTimeFromNow(24 * 60 * 60 * 1000);
	    am.schedule(alarm);
	}
    }
}
