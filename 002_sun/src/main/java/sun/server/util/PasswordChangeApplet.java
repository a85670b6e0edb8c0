/*
 * Form applet for changing a user's password in the file named by the "file" parameter. init
 * builds labels, fields and buttons from the parameters; Change Password runs doChange and Clear
 * runs doCancel. doChange checks, in order, that the two new entries agree, that the new one is
 * non-empty, that a user name is given, and that the old password equals what PasswordFile returns
 * for that user; only then does it store the new one. Outcomes go through printStatus.
 */
package sun.server.util;

import java.awt.Button;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.IOException;

public class PasswordChangeApplet extends AlertableApplet {
    private String file;
    private Panel top, middle, bottom;
    private Button changeButton;
    private Button clearButton;
    private TextField userName;
    private TextField oldPassword;
    private TextField newPassword1;
    private TextField newPassword2;

    public void init() {
	// AlertableApplet declares only init(Frame), so this call reaches Applet.init().
	super.init();

	// Under KeyWindow this yields "admin/acl/default.keyfile", and "user" yields "admin", both
	// from its fixed parameter table.
	file = getParameter("file");

	bottom = new Panel();
	bottom.setLayout(new FlowLayout(FlowLayout.CENTER));
	changeButton = new Button("Change Password");
	bottom.add(changeButton);
	clearButton = new Button("Clear");
	bottom.add(clearButton);

	middle = new Panel();
	middle.setLayout(new GridLayout(4, 2));
	middle.add(new Label("User Name:"));
	userName = new TextField();
	userName.setText(getParameter("user"));
	middle.add(userName);
	middle.add(new Label("Old Password:"));
	oldPassword = new TextField();
	oldPassword.setEchoCharacter('*');
	middle.add(oldPassword);
	middle.add(new Label("New Password:"));
	newPassword1 = new TextField();
	newPassword1.setEchoCharacter('*');
	middle.add(newPassword1);
	middle.add(new Label("Repeat New Password:"));
	newPassword2 = new TextField();
	newPassword2.setEchoCharacter('*');
	middle.add(newPassword2);

	top = new Panel();
	top.setLayout(new GridLayout(2, 1));
	top.add(new Label("Realm: UNKNOWN"));
	top.add(new Label("Password File: " + file));

	setLayout(new GridLayout(3, 1));
	add(top);
	add(middle);
	add(bottom);
    }

    public boolean action(Event evt, Object arg) {
	if (evt.target == changeButton) {
	    doChange();
	    return true;
	} else if (evt.target == clearButton) {
	    doCancel();
	    return true;
	} else {
	    return super.action(evt, arg);
	}	
    }

    private void doChange() {
	String pw = newPassword1.getText();

	if (!pw.equals(newPassword2.getText())) {
	    printStatus("Password Mismatch",
		"Can't change password:  new passwords don't match.");
	    return;
	}

	// Only an empty password is rejected here.
	if (pw.equals("")) {
	    printStatus("Illegal Password",
		"New password is not accepted.  Use at least six characters, mixed case, and use at least one non-alphabetic character.");
	    return;
	}

	String user = userName.getText();

	if (user.equals("")) {
	    printStatus("No User Name", "You must enter a user name.");
	    return;
	}

	PasswordFile pf = new PasswordFile(file);

	String old = oldPassword.getText();
	// A wrong user name and a wrong old password get the same message, so the reply does not show
	// which one was wrong.
	if (old == null || !old.equals(pf.getPasswd(user))) {
	    printStatus("Password Mismatch",
			"Can't change password:  " +
			"wrong username or password entered");
	    return;
	}

	try {
	    pf.setPasswd(user, newPassword1.getText());
	    printStatus("Success", "Password successfully changed");
	} catch (IOException e) {
	    printStatus("I/O Error",
		"Can't change password for user " + user +
		":  I/O Error:  " + e);
	}

	// Fields are cleared after success and after an I/O error alike, but not after the earlier
	// validation failures, which return first.
	doCancel();
    }

    private void doCancel() {
	userName.setText("");
	oldPassword.setText("");
	newPassword1.setText("");
	newPassword2.setText("");
    }

    public String getAppletInfo() {
	return "Change Password Applet Copyright (c) 1996 by Example Corp";
    }

    /**
     * Rows of name, type and description returned by getParameterInfo.
     */
    static String[][] paramInfo = {
	{ "user", "string", "name of user whose password is changing" },
	{ "file", "string", "path to realm's password file" }
    };

    public String[][] getParameterInfo() {
	return paramInfo;
    }
}
