/*
 * Static helpers for AWT and applet interfaces: placing dividers in a GridBagLayout, clearing and
 * swapping menus, deriving shades of a color, formatting and wrapping text, and converting between
 * strings and arrays. findFrame and findApplet walk up the component tree, and setCursor, setBusy
 * and showPage use that walk to act on the nearest Frame or Applet. Images loaded through an
 * applet go into a static cache keyed by URL that is shared across calls, and each load waits on a
 * MediaTracker until the image is ready or has failed.
 */
package sunw.server.util.awt;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Menu;
import java.awt.MenuBar;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Abstract the team's home-baked assistance into one spot.
 */
public class CustomUtil {

  /**
   * Fixed shades handed out by the getters below; Color objects are immutable, so sharing the same
   * instances needs no copying.
   */
  static Color defaultGrayColor = new Color(192, 192, 192);
  static Color lighterGrayColor = new Color(229, 229, 229);
  static Color darkerGrayColor = new Color(159, 159, 159);

  /**
   * Render a divider.  Bad name.  Should be addAndStretchDivider()
   */
  public static void addDivider(Container container, Divider divider,
				GridBagLayout layout,
				GridBagConstraints constraints)
    {
      // Orientation 0 spans the rest of the row and fills horizontally, keeping only the caller's
      // top and bottom insets; any other value spans the rest of the column and fills vertically
      // with only the left and right insets. In both cases the weight across the divider is set to
      // zero, and the caller's constraints object is left untouched for later components.
      GridBagConstraints dividerConstraints = (GridBagConstraints) constraints.clone();
      dividerConstraints.insets = new Insets(0, 0, 0, 0);
      if (divider.getOrientation() == 0) {
	dividerConstraints.insets.top = constraints.insets.top;
	dividerConstraints.insets.bottom = constraints.insets.bottom;
	dividerConstraints.gridwidth = GridBagConstraints.REMAINDER;
	dividerConstraints.weighty = 0.0;
	dividerConstraints.anchor = GridBagConstraints.WEST;
	dividerConstraints.fill = GridBagConstraints.HORIZONTAL;
      } else {
	dividerConstraints.insets.left = constraints.insets.left;
	dividerConstraints.insets.right = constraints.insets.right;
	dividerConstraints.gridheight = GridBagConstraints.REMAINDER;
	dividerConstraints.weightx = 0.0;
	dividerConstraints.anchor = GridBagConstraints.NORTH;
	dividerConstraints.fill = GridBagConstraints.VERTICAL;
      }

      layout.setConstraints(divider, dividerConstraints);
      container.add(divider);
    }

  /**
   * Clear all menu items from the given menu.
   */
  public static void clearMenu(Menu menu) {
    // The count is taken once because each removal shifts the remaining items down to index 0.
    int count = menu.countItems();
    for (int i = 0; i < count; i++)
      menu.remove(0);  // always remove the first remaining item
  }

  /**
   * Replace oldMenu with newMenu, keeping the order of the menus.
   */
  public static void replaceMenu(MenuBar bar, Menu oldMenu, Menu
newMenu) {
    // The menus are copied into an array, matched by identity, before any removal shifts the
    // indices; if oldMenu is not on the bar, the same menus are re-added in the same order.
    int count = bar.countMenus();
    Menu[] list = new Menu[count];
    for (int i = 0; i < count; i++)
      // Hunt for the one to replace...
      if (bar.getMenu(i) == oldMenu)
	list[i] = newMenu;
      else
	list[i] = bar.getMenu(i);

    // Wipe clean the old bar...
    for (int i = 0; i < count; i++)
      bar.remove(0);  // always remove the first remaining menu

    // Re-add the menus in order.
    for (int i = 0; i < count; i++)
      bar.add(list[i]);
  }

  /**
   * Map a few color names to colors; unknown names give white.
   */
  public static Color getColor(String colorName) {
    Color color = Color.white;

    if (colorName.equalsIgnoreCase("turquoise4"))
      color = new Color(0, 134, 139);
    else if (colorName.equalsIgnoreCase("ivory"))
      color = new Color(255, 255, 240);
    else if (colorName.equalsIgnoreCase("BannerBlue"))
      color = new Color(57, 66, 132);

    return color;
  }

  /**
   * Lighter shade of the base color, capped at 220 per channel.
   */
  public static Color topShadowOf(Color base) {
    // Each channel is scaled by 1.5 and capped, so a gray of 192 becomes 220 and 100 becomes 150.
    int max = 220;
    int r = (int) Math.min(Math.round(base.getRed() * 1.5), max);
    int g = (int) Math.min(Math.round(base.getGreen() * 1.5), max);
    int b = (int) Math.min(Math.round(base.getBlue() * 1.5), max);
    return new Color(r, g, b);
  }

  /**
   * Darker shade of the base color, half of each channel.
   */
  public static Color bottomShadowOf(Color base) {
    // 192 halves to 96, and rounding makes 101 give 51.
    int r = (int) Math.round(base.getRed() * 0.5);
    int g = (int) Math.round(base.getGreen() * 0.5);
    int b = (int) Math.round(base.getBlue() * 0.5);
    return new Color(r, g, b);
  }

  public static Color disabledColor(Color base) {
    // Channels drop to 65% but no lower than 50: 192 gives 125 (124.8 rounded) and 40 gives 50.
    int min = 50;
    int r = (int) Math.max(Math.round(base.getRed() * 0.65), min);
    int g = (int) Math.max(Math.round(base.getGreen() * 0.65), min);
    int b = (int) Math.max(Math.round(base.getBlue() * 0.65), min);
    return new Color(r, g, b);
  }

  public static Color getLighterGrayColor() {
    return lighterGrayColor;
  }

  public static Color getDarkerGrayColor() {
    return darkerGrayColor;
  }

  public static Color getDefaultGrayColor() {
    return defaultGrayColor;
  }

  /**
   * Round the value to the given number of decimals.
   */
  public static String truncateFloat(float base, int decimals) {
    // The value is scaled by 10^decimals, rounded and scaled back, so (3.14159f, 2) gives "3.14";
    // with 0 decimals Float.toString still appends ".0", as in "1234.0".
    double pow = Math.pow(10, decimals);
    return Float.toString((float) (Math.round(base * pow) / pow));
  }

  public static String addCommas(float base) {
    // Rounding first turns 1234.6 into "1235.0" before any grouping.
    String rounded = truncateFloat(base, 0);
    String number = rounded;
    String result = "";

    // Trim off decimal part if present
    int pointIndex = rounded.lastIndexOf('.');
    String dec = "";
    // Only the part before the last '.' is grouped; dec keeps the point and what follows it.
    if (pointIndex >= 0) {
      dec = rounded.substring(pointIndex);
      number = rounded.substring(0, pointIndex);
    }

    int startScan = 0;
    // Digits are grouped in threes from the right, so 1234567 gives "1,234,567.0", keeping the
    // ".0" from truncateFloat; a minus sign is no group, so -123 gives "-123.0".
    for (int charNo = number.length(); charNo > 0; charNo -= 3) {
      String comma = "";
      if (charNo > 3 && !number.substring(0, charNo - 3).equals("-"))
	comma = ",";
      startScan = Math.max(charNo - 3, 0);
      String group = number.substring(startScan, charNo);
      result = comma + group + result;
    }

    // After the last group startScan is 0, so the prefix is empty and the result is the grouped
    // digits plus dec.
    return number.substring(0, startScan) + result + dec;
  }

  /**
   * Breaks what into pieces of about maxDex characters. Each round first takes the next newline
   * after begIndex, however far away it is, then the last space within reach, and failing both
   * cuts inside the word. A newline or space used as a break is dropped from both pieces, so
   * ("hello world foo", 8) gives "hello", "world", "foo".
   */
  public static String[] wordWrap(String what, int maxDex) {
    int length = maxDex;
    int begIndex = 0;
    int endIndex = what.length();
    int remaining = what.length();
    boolean includeDelim = true;
    String indent = "";
    Vector partsV = new Vector();

    while (remaining > length) {
      int where = what.indexOf("\n", begIndex);
      if (where == -1 || where <= begIndex)
	where = what.lastIndexOf(" ", begIndex + length -
indent.length());
      // A forced cut takes maxDex - 1 characters and the next piece starts at the cut, so
      // ("abcdefghij", 4) gives "abc", "def", "ghij".
      if (where == -1 || where <= begIndex) {
	where = begIndex + length - 1;
	includeDelim = false;  // Break inside the word; keep the next char
	if (where > endIndex) {
	  break;  // No more word to wrap...
	}
      }
      String part = what.substring(begIndex, where);
      remaining -= part.length();
      part = indent + part;
      partsV.addElement(part);
      begIndex = where;
      if (includeDelim)
	begIndex++;
      includeDelim = true;  // Reset for next time around;
    }

    // Whatever follows the last break is always added, so an empty or short input yields a single
    // element.
    String lastPart = what.substring(begIndex);
    lastPart = indent + lastPart;
    partsV.addElement(lastPart);

    String[] results = new String[partsV.size()];
    partsV.copyInto(results);
    return results;
  }

  /**
   * delim goes only between elements: {"a","b"} with "," gives "a,b", and an empty array gives "".
   */
  public static String arrayToString(String[] array, String delim) {
    StringBuffer buffer = new StringBuffer(100);
    String separator = "";

    for (int i = 0; i < array.length; i++) {
      buffer.append(separator);
      buffer.append(array[i]);
      separator = delim;
    }

    return buffer.toString();
  }

  public static String[] stringToArray(String what, String delim) {
    if (what == null)  return null;
    if (delim == null)  delim = " ";

    // Each character of delim is a separator and empty tokens are skipped, so "a,,b" with ","
    // gives {"a","b"}; countTokens sizes the array before any token is read.
    StringTokenizer stt = new StringTokenizer(what, delim);
    String[] result = new String[stt.countTokens()];
    int idx = 0;

    while (stt.hasMoreTokens()) {
      result[idx++] = stt.nextToken();
    }

    return result;
  }

  public static Frame findFrame(Component root) {
    Component comp = root;
    // root itself is returned if it is a Frame; reaching the top without one returns null.
    while (comp != null && ! (comp instanceof Frame))
      comp = comp.getParent();

    return (Frame)comp;
  }

  public static Applet findApplet(Component root) {
    Component comp = root;
    while (comp != null && ! (comp instanceof Applet))
      comp = comp.getParent();

    return (Applet)comp;
  }

  public static void setCursor(int cursor, Component caller) {
    Frame home = findFrame(caller);
    // A component outside any Frame is left as it is.
    if (home != null)
      home.setCursor(cursor);
  }

  public static void setBusy(boolean busy, Component caller) {
    if (busy)
      setCursor(Frame.WAIT_CURSOR, caller);
    else
      setCursor(Frame.DEFAULT_CURSOR, caller);
    caller.validate();
    caller.repaint();
  }

  public static void showPage(String url, String window, Component
root)
    throws MalformedURLException
  {
    URL urlFrom = null;
    Applet home = findApplet(root);
    if (home != null) {
      // The raw url string goes to the status bar. The link is resolved against the code base
      // rather than the document base, and it is not opened when it equals the current page.
      home.showStatus(url);
      URL doc = home.getDocumentBase();
      URL to = new URL(home.getCodeBase(), url);
      if (! to.equals(doc))
	home.getAppletContext().showDocument(to, window);
    }
  }

  public static Image loadImage(Applet applet, URL url) throws IOException {
    // Each URL is fetched through the applet only once, but a cached image still goes through the
    // tracker below.
    Image image = (Image) imageCache.get(url);
    if (image == null) {
      image = applet.getImage(url);
      imageCache.put(url, image);
    }

    MediaTracker tracker = new MediaTracker(applet);
    tracker.addImage(image, 0);
    try {
      // Blocks until the image has finished or failed; an interrupt ends the wait early and is
      // swallowed, and the error check still runs.
      tracker.waitForID(0);
    } catch (InterruptedException ix) { }
    // statusAll(true) also starts loading any image not yet started; an ERRORED bit becomes an
    // IOException naming the URL.
    if ((tracker.statusAll(true) & MediaTracker.ERRORED) != 0) {
      throw new IOException("Cannot find image " + url);
    }
    return image;
  }

  public static Image loadImage(Applet applet, String filename) throws
IOException {
    if (applet == null)
      throw new IOException("No applet provided");

    URL baseurl = applet.getDocumentBase();
    if (baseurl == null)
      throw new IOException("Applet has no document base");

    // Unlike showPage, file names here are resolved against the document base.
    URL url = new URL(baseurl, filename);
    return loadImage(applet, url);
  }

  private void debug(String msg) {
    if (debugging)
      System.err.println("CustomUtil: " + msg);
  }

  private boolean debugging = false;

  /**
   * Static, so it is shared by every caller; this class only ever adds entries to it.
   */
  private static Hashtable imageCache = new java.util.Hashtable();
}
