/*
 * Applet base whose printStatus shows a StatusDialog when started standalone through init(Frame),
 * and otherwise uses the applet status line.
 */
package sun.server.util;

import java.applet.Applet;
import java.awt.Frame;

class AlertableApplet extends Applet {

    protected boolean standAlone = false;
    protected Frame parent;

    void init(Frame f) {
	parent = f;
	standAlone = true;
	init();
    }

    protected void printStatus(String type, String message) {
	if (standAlone) {
	    new StatusDialog(parent, type, message);
	} else {
	    showStatus(type + ": " + message);
	}
    }

}
