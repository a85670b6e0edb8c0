/*
 * Form applet that adds a user from key-file, user and password fields. The Create User button, or
 * Enter on it, runs handleCreate, which rejects any empty field and calls createUser: standalone
 * it stores the entry through PasswordFile, otherwise it prints a line with the name and a
 * base64-encoded password. Focus follows events from field to field, and results go through
 * printStatus.
 */
package sun.server.util;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Event;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.io.IOException;

import sun.misc.BASE64Encoder;

public class PasswordApplet extends AlertableApplet {
    
    TextField user 	= new TextField(40);
    TextField password 	= new TextField(40);
    TextField key 	= new TextField("../admin/acl/default.keyfile",40);

    Label userLabel 	= new Label("User: ",Label.LEFT);
    Label passwdLabel 	= new Label("Passwd: ",Label.LEFT);
    Label keyLabel 	= new Label("PasswordFile: ",Label.LEFT);

    Button createButton = new Button("Create User");
	
    public void init() {

        setLayout(new BorderLayout());

	// Big panel for text fields
	Panel middlePanel = new Panel();
	middlePanel.setLayout(new BorderLayout());

	// Left in key file
	Panel topPanel = new Panel();
	topPanel.setLayout(new BorderLayout());
	topPanel.add("South", key);
	topPanel.add("North", keyLabel);

	// Left in user name
	Panel centerPanel = new Panel();
	centerPanel.setLayout(new BorderLayout());
	centerPanel.add("Center", user);
	centerPanel.add("North", userLabel);

	// Left in password
	Panel bottomPanel = new Panel();
	bottomPanel.setLayout(new BorderLayout());
	bottomPanel.add("North",passwdLabel);
	password.setEchoCharacter('*');
	bottomPanel.add("South",password);


	middlePanel.add("North",topPanel);
	middlePanel.add("Center",centerPanel);
	middlePanel.add("South",bottomPanel);
	

	add("Center",middlePanel);
	add("South",createButton);
	show();
    }
	
    /**
     * Both name and password are cleared after any attempt that passes validation, including a
     * failed one, while the key-file path is kept for the next entry.
     */
    private void handleCreate() {
	String userName 	= user.getText();
	String pass 		= password.getText();
	String k		= key.getText();

	if ( pass.equals("") || userName.equals("") || k.equals("")) {
	    printStatus("Error", "Valid entries in each box required!");
	} else {
	    boolean created = false;
		
	    try {
		// standAlone is true only after init(Frame) from a hosting window such as KeyWindow; an
		// applet started by a browser prints the line instead of writing the file.
		created = createUser(k,userName,pass,standAlone);
	    } catch (Exception e) {
		printStatus("Error","User already exists!");
	    }
	
	    user.setText		("");
	    password.setText	("");
	    if (created) printStatus("Success", "Account successfully created");
	}
    }

    public boolean action(Event evt, Object what) {
	if (evt.target == createButton) {
	    handleCreate();
	    return true;
	}

	return super.action(evt, what);
    }

    public boolean handleEvent(Event evt) {
	// A non-null arg, as from pressing Enter in a field, moves focus from key file to user, then
	// password, then the button.
	String s = (String) evt.arg;

	if (s != null) {
	    if (evt.target == user) {
		password.requestFocus();
	    } else if (evt.target == key) {
		user.requestFocus();
	    }  else if (evt.target == password) {
		createButton.requestFocus();
	    }
        }
	return super.handleEvent(evt);
    }
	
    /**
     * Focus goes to the first empty field, or to the button when all three are filled.
     */
    public boolean mouseEnter(Event evt, int x, int y) {
	String name = user.getText();
	String pass = password.getText();
	String kf   = key.getText();
			
	if (kf.equals("")) {
	    key.requestFocus();
	} else if (name.equals("")) {
	    user.requestFocus();
	} else if (pass.equals("")) {
	    password.requestFocus();
	} else {
	    createButton.requestFocus();
	}
	return true;
    }
	
    public boolean keyDown(Event evt, int key) {
	if (evt.target == createButton && key == '\n') {
	    handleCreate();
	}

	return super.keyDown(evt, key);
    }
	

    public boolean createUser(java.lang.String k, java.lang.String user,
			      java.lang.String pass, boolean doFile) throws PasswdEntryException
    {
	if (doFile) {
	    try {
		PasswordFile f = new PasswordFile(k);
		f.writePassword(user, pass);
	    } catch (IOException e) {
		printStatus("Error","IOException while writing file");
		return false;
	    }
	} else {  /* Print out the line to add at the command line */
	    BASE64Encoder be = new BASE64Encoder();
	    byte data[] = new byte[pass.length()];
	    // This getBytes form keeps only the low eight bits of each char, so characters beyond
	    // Latin-1 lose their high byte before encoding.
	    pass.getBytes(0,pass.length(),data,0);
	    pass = be.encodeBuffer(data);
	    // With user admin and password pw this prints the key-file path, then admin::cHc= followed
	    // by the encoder's line ending.
	    pass = user + "::" + pass;
	    java.lang.System.out.println(k + " " + pass);
	}
	return true;
    }
}
