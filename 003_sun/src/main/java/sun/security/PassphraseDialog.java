package sun.security;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;

/**
 * A simple dialog that allows the user to type a key passphrase.
 */
class PassphraseDialog extends Dialog
{
    private TextField passField;
    private Button okButton, cancelButton;
    /**
     * Stays empty until an action event arrives, and becomes null after any action other than OK
     * or Enter.
     */
    private String passphrase = new String();

    /**
     * Creates and shows the modal Passphrase dialog.
     *
     * @param contextFrame parent frame
     * @param title dialog title
     */
    protected PassphraseDialog(Frame contextFrame, String title) {
	// The dialog is modal, so show() at the end of initbox() returns only after action() hides it.
	// The result is therefore set before the constructor returns.
	super(contextFrame, title, true);
	initbox();
    }

    /**
     * Initialize and display the dialog box.
     */
    private void initbox() {
	// Set up the parameters for the passphrase dialog.
	GridBagLayout gbl = new GridBagLayout();
	GridBagConstraints c = new GridBagConstraints();
	setLayout(gbl);
	int xpos = 0;
	int ypos = 0;

	// Create the passphrase text entry and prompt label.
	passField = new TextField(30);
	// Echo '*' so the typed passphrase is not shown on screen.
	passField.setEchoCharacter('*');
        c.gridx = xpos++;
        c.gridy = ypos;
	c.anchor = GridBagConstraints.CENTER;
	c.insets = new Insets(20, 10, 10, 2);
	Label label = new Label("Enter passphrase:");
	// setConstraints copies c, so c can be changed for the next component without affecting this
	// one.
	gbl.setConstraints(label, c);
	add(label);
        c.gridx = xpos++;
        c.gridy = ypos++;
	c.fill = GridBagConstraints.HORIZONTAL;
	c.insets = new Insets(20, 3, 10, 10);
	gbl.setConstraints(passField, c);
	add(passField);

	// Create the Ok and Cancel buttons in their own container.
	okButton = new Button("  OK  ");
	cancelButton = new Button("Cancel");
	Container buttons = new Panel();
	buttons.setLayout(gbl);

	c.insets = new Insets(5, 0, 5, 15);
	c.gridx = 0;
	c.gridy = 0;
	c.anchor = GridBagConstraints.CENTER;
	c.fill = GridBagConstraints.NONE;
	gbl.setConstraints(okButton, c);
	buttons.add(okButton);

	// Cancel sits in the same row as OK, to its right.
	c.gridx = 2;
	c.insets = new Insets(5, 15, 5, 0);
	gbl.setConstraints(cancelButton, c);
	buttons.add(cancelButton);

        c.gridx = 0;
        c.gridy = ypos++;
	// The button panel spans both columns of the label and field row above it.
	c.gridwidth = 2;
	c.insets = new Insets(0, 0, 5, 0);
	c.fill = GridBagConstraints.HORIZONTAL;
	c.anchor = GridBagConstraints.WEST;
	gbl.setConstraints(buttons, c);
	add(buttons);

	// Display the Dialog box.
	pack();
	resize(preferredSize());
	show();
    }

    /**
     * Returns the passhrase the user entered.
     */
    protected String getPassText() {
	return passphrase;
    }

    /**
     * Handles asynchronous events like button presses.
     */
    public boolean action (Event evt, Object args) {
	// Pressing Enter in the text field counts the same as OK. Any other action event takes the
	// null path.
	if ((evt.target instanceof TextField) || evt.target == okButton) {
	    // The user entered a passphrase so return it to the caller.
	    passphrase = passField.getText();
	    hide();
	} else {
	    // The user pressed Cancel so return null as the passphrase.
	    passphrase = null;
	    hide();
	}
	return super.action(evt, args);
    }
}
