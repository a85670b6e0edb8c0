package sun.server.misc;

/**
 * An AlarmHandler is used to handle alarms that go off.
 */
public interface AlarmHandler {
    /**
     * Called on the AlarmManager thread, so a slow handler delays every later alarm.
     */
    public void handleAlarm(Alarm a);
}
