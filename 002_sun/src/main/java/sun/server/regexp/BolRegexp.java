package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression beginning-of-line
 *
 */
class BolRegexp extends Regexp {

	/*
	 * Matches an empty string at the beginning of the input string.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		// Matches only at index 0 of the whole input, never after an embedded newline.
		if (start == 0) {
			matchVector.addElement("");
			return true;
		}
		return false;
	}

}
