package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression describing any character except end-of-line.
 *
 */
class DotRegexp extends Regexp {

	public int minLength() {return 1;}

	/**
	 * Checks for a match against any character other than a newline.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		// There is no start bound check beyond length, so a length of at least one must mean start
		// is inside the input.
		if (length >= 1 && inputString.charAt(start) != '\n') {
			matchVector.addElement(inputString.substring(start, start+1));
			return true;
		}
		return false;
	}
}
