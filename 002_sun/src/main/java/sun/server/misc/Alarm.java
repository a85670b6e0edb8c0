package sun.server.misc;

/**
 * The Alarm class represents a time at which some event will occur.
 * The event is specified as a AlarmHandler. The time is specified in
 * terms of milliseconds. Use AlarmManager to manage the alarms.
 *
 */
public class Alarm {
    // The time to go off
    protected long time;

    // The handler to handle the alarm
    protected AlarmHandler handler;

    // The next in the linked list
    Alarm next;

    /**
     * Create an alarm specifying the time in milliseconds.
     * @param ms the time to go off in milliseconds
     * @param handler the AlarmHandler to handle the alarm when it goes off
     */
    public Alarm(long ms, AlarmHandler handler) {
        // The time is an absolute time in milliseconds, compared directly with
        // System.currentTimeMillis() by AlarmManager, not a delay.
        this.time = ms;
        this.handler = handler;
    }

    /**
     * Create an alarm with the specified handler
     * @param handler the AlarmHandler to handle the alarm when it goes off
     */
    public Alarm(AlarmHandler handler) {
        // Time stays 0 until set, so an alarm scheduled without a time is already due.
        this.handler = handler;
    }

    /**
     * Set the time for this alarm
     * @param time time in ms
     */
    public void setTime(long time) {
        this.time = time;
    }

    /**
     * Set the time for this alarm to be a certain number of ms from now.
     * @param timeFromNow the time to go off ms ms from now
     */
    public void setTimeFromNow(long timeFromNow) {
        // Converts a relative delay to an absolute time; for example, now = 1000 and timeFromNow =
        // 250 gives time = 1250.
        time = System.currentTimeMillis() + timeFromNow;
    }

    /**
     * Return the time when this alarm will go off.
     */
    public long getTime() {
        return time;
    }

}
