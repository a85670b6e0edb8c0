/*
 * Starts an alarm thread at maximum priority that hands the current time to FormattedDate once a
 * second, rescheduling the same alarm each time.
 */
package sun.server.util;

import sun.server.misc.Alarm;
import sun.server.misc.AlarmHandler;
import sun.server.misc.AlarmManager;

public class FormattedDateUpdater implements AlarmHandler {
  private static final int UPDATE_INTERVAL = 1000;
  private AlarmManager am;

  public FormattedDateUpdater() {
    am = new AlarmManager();
    Thread t = new Thread(am);
    t.start();
    t.setPriority(Thread.MAX_PRIORITY);
    Alarm a = new Alarm(this);
    a.setTimeFromNow(UPDATE_INTERVAL);
    am.schedule(a);
  }
  /**
   * The one Alarm is rescheduled 1000 ms after each firing, so the interval runs from the handler.
   */
  public void handleAlarm(Alarm a) {
    FormattedDate.setTime(System.currentTimeMillis());
    a.setTimeFromNow(UPDATE_INTERVAL);
    am.schedule(a);
  }
}
