package sun.misc;

import java.util.Hashtable;

// values are kept per thread, keyed by the current thread and the key


public class ThreadLocal {
  private static Hashtable values = new Hashtable();

  /**
   * The key is the thread's string form plus key; a null value removes the entry, since Hashtable
   * rejects null values.
   */
  public static void put(String key, Object value) {
    if (value != null) {
      values.put(Thread.currentThread()+key, value);
    } else {
      values.remove(Thread.currentThread()+key);
    }
  }

  public static Object get(String key) {
    return values.get(Thread.currentThread()+key);
  }
}
