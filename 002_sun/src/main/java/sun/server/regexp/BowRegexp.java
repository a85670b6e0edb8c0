package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression matching the beginning of a word
 *
 */
class BowRegexp extends Regexp {

	/*
	 * Matches an empty string where no alphanumeric character
	 * precedes the start position.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		// The start == 0 test has to come first so that charAt(start-1) never reads index -1.
		if (start == 0 || 
			!CharSyntax.isAlphaNumeric(inputString.charAt(start-1))) {
			matchVector.addElement("");
			return true;
		}
		return false;
	}

}
