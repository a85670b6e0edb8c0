/*
 * Non-modal dialog showing one message under the given title, with a Dismiss button that disposes
 * it; the constructor lays it out and shows it at once.
 */
package sun.server.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

class StatusDialog extends Dialog {

	Button  dis     = new Button("Dismiss");
    
    public StatusDialog(Frame parent, String head, String msg) {
	
        super(parent, head, false);

		setLayout		(new BorderLayout());
		add             ("Center", new Label(msg));
		add             ("South",  dis);
		pack();
		show();
    }

	public boolean action(Event evt, Object what) {
		if (evt.target == dis) {
			dispose();
			return true;
		}
		
		return super.action(evt, what);
	}
}
