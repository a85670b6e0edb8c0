package sun.server.util;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Event;
import java.awt.Frame;
import java.net.URL;
import java.util.Hashtable;

class KeyWindow extends Frame implements AppletStub {


    private Hashtable table;

    public KeyWindow(java.lang.String str, AlertableApplet a, int x, int y) {
	super(str);

	// Set the stub on the Applet so we can fool around with it...
	//
	a.setStub(this);

	// Add the Applet
	add("Center",a);

	// Need to call init() since we fooled around with our stub first.
	a.init(this);
	// init(Frame) has already marked the applet stand-alone and run init(), so start() follows the
	// usual order.
	a.start();

	pack();
	show();
    }

    /**
     * Closing the window ends the whole program with exit status 1.
     */
    public boolean handleEvent(Event evt) {
        if (evt.id == Event.WINDOW_DESTROY) {
	    System.exit(1);
	    return true;
	}
	return false;
    }
    
    //
    // Implement AppletStub
    //
    
    public void appletResize (int width, int height) {	
    }
    
    /**
     * There is no browser here, so these stub methods return null.
     */
    public AppletContext getAppletContext () {
	return null;
    }

    public URL getCodeBase() {
	return null;
    }
    
    public URL getDocumentBase() {
	return null;
    }

    /**
     * Fixed parameters served through getParameter in place of an HTML page.
     */
    private String params[][] = {
	{ "file", "admin/acl/default.keyfile" },
	{ "user", "admin" }
    };

	
    public String getParameter (String name) {
	for (int i = 0; i < params.length; i++) {
	    if (params[i][0].equals(name)) {
		return params[i][1];
	    }
	}
	// Unknown names give null.
	return null;
    }
    
    public boolean isActive() {
	return true;
    }

}
