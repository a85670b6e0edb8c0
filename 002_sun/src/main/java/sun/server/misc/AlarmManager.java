package sun.server.misc;

/**
 * The AlarmManager class manages alarms.
 * The alarm manager is meant to run in its own dedicated thread.
 * When an alarm goes off, the alarm manager hands the alarm off
 * ot some other entity
 * for processing.
 *
 * To schedule an alarm stick it in the AlarmManager
 *
 */
public class AlarmManager implements Runnable {
    /**
     * The list of alarms, ordered by time
     */
    private Alarm alarms;

    /**
     * Creates an alarm manager with no alarms.
     */
    public AlarmManager() {
    }

    /**
     * Alarm thread.
     */
    public void run() {
        Alarm a;
        // getNextAlarm blocks until an alarm is due and never returns null, so this loop does not
        // end on its own.
        while ((a = getNextAlarm()) != null) {
            a.handler.handleAlarm(a);
        }
    }

    /**
     * Schedule an alarm.
     * @param a the alarm to schedule
     */
    public synchronized void schedule(Alarm a) {
        // schedule the alarm in the sructure
        if ((alarms == null) || (a.time < alarms.time)) {
            // Inserting at the head changes the earliest due time, so the waiting thread is woken
            // to recompute its wait.
            a.next = alarms;
            alarms = a;
            notify();
        } else {
            // Find out where to put it
            Alarm cur = alarms;
            // Stopping at the first later alarm places an alarm after any with an equal time, so
            // equal times fire in scheduling order.
            while ((cur.next != null) && (a.time > cur.next.time)) {
                cur = cur.next;
            }
            // Insert alarm at this position
            a.next = cur.next;
            cur.next = a;
        }
    }

    /**
     * Cancel an alarm. Has no effect if the event has already gone off.
     * @param a the alarm to cancel
     */
    public synchronized void cancel(Alarm a) {
        // Removing the head can make the next due time later, so the waiting thread is woken to
        // recompute.
        if (a == alarms) {
            alarms = alarms.next;
            notify();
        } else if (alarms != null) {
            Alarm cur = alarms;
            while ((cur.next != null) && (a != cur.next)) {
                cur = cur.next;
            }
            // An alarm not in the list, for example one already handed out, is silently ignored.
            if (cur.next != null) {
                cur.next = cur.next.next;
            }
        }
    }

    /**
     * Cancel all alarms.
     */
    public synchronized void cancelAll() {
        alarms = null;
        notify();
    }

    /**
     * Get the first overdue alarm. Blocks if none are available.
     */
    private synchronized Alarm getNextAlarm() {
        for (;;) {
            if (alarms != null) {
                long now = System.currentTimeMillis();
                // A delta of zero or less means the alarm is due or overdue.
                long delta = alarms.time - now;
                if (delta <= 0) {
                    Alarm a = alarms;
                    alarms = alarms.next;
                    return a; // alarm to handle
                } else {
                    try {
                        // The wait may end early on notify, an interrupt or a spurious wakeup; the
                        // loop rechecks the head each time.
                        wait(delta);
                    } catch (InterruptedException e) {
                    }
                }
            } else {
                try {
                    // With no alarms it waits for schedule or a cancel to notify it.
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
