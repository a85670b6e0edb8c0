package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression matching the end of a word
 *
 */
class EowRegexp extends Regexp {

	/*
	 * Matches an empty string where the start position is at the end
	 * of the input or at a non-alphanumeric character.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		// The length test comes first so that charAt is never called at the end of the input.
		if (start == inputString.length() || 
			!CharSyntax.isAlphaNumeric(inputString.charAt(start))) {
			matchVector.addElement("");
			return true;
		}
		return false;
	}

}
