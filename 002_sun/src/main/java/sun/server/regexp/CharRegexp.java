package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression describing a single character.
 *
 */
class CharRegexp extends Regexp {
	protected char myChar;

	CharRegexp(char c) {
		myChar = c;
	}

	CharRegexp(String str) {
		// A null or empty string leaves myChar as the char zero.
		if (str != null && str.length() > 0) {
			myChar = str.charAt(0);
		}
	}

	public int minLength() {return 1;}

	/**
	 * Checks for matches against a character.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		// The bounds check comes first so a start at the end of the input fails rather than
		// throwing.
		if (start < inputString.length() &&
		  	inputString.charAt(start) == myChar) {
			matchVector.addElement(String.valueOf(myChar));
			return true;
		}
		return false;
	}
}
