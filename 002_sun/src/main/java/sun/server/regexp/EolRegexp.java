package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression matching the end of a line
 *
 */
class EolRegexp extends Regexp {

	/*
	 * Matches an empty string at the end of the input string.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		// Matches only at the very end of the input, not before a newline.
		if (start == inputString.length()) {
			matchVector.addElement("");
			return true;
		}
		return false;
	}

}
