/*
 * Command-line entry that opens a KeyWindow hosting the add-account or change-password applet,
 * chosen by the single argument; any other input prints usage and exits.
 */
package sun.server.util;

public class Password {
    static private void usage() {
	System.out.println("usage: NAME [add|change]");
	System.exit(1);
    }

    static public void main(java.lang.String args[]) {
	if (args.length != 1) {
	    usage();
	}
	if (args[0].equals("add")) {
	    new KeyWindow("Add Account", new PasswordApplet(), 150, 175);
	}
	else if (args[0].equals("change")) {
	    new KeyWindow("Change Account Password", new PasswordChangeApplet(),
			  150, 175);
	}
	else {
	    usage();
	}
    }
}
