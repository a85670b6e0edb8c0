package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression matching one or more instances of the same
 * regular expression
 *
 */
class OnePlusRegexp extends Regexp {
	Regexp myRegexp;
	protected int minLength;

	OnePlusRegexp(Regexp regexp) {
		minLength = -1;
		myRegexp = regexp;
	}

	public int minLength() {
		if (minLength < 0) {
			minLength = myRegexp.minLength();
		}
		return minLength;
	}


	/**
	 * Checks for input strings which contain instances of
	 * this regular expression.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString=inputString;
		this.matchVector = new Vector();

		int currentIndex = start;
		// Starting at 1 lets the loop run once; an empty match then ends it so the loop cannot
		// repeat forever.
		int oldMatchLength = 1;
		int i, currentLength = length;
		while (oldMatchLength > 0 && currentLength >= minLength() &&
			   myRegexp.matches(inputString, currentIndex, currentLength)) {
			oldMatchLength = myRegexp.bestMatch().length();
			if (oldMatchLength > 0) {
				currentIndex += oldMatchLength;
				currentLength -= oldMatchLength;
				// Each entry is the whole span from start, e.g. "ab" over "ababx" gives "ab" then
				// "abab".
				matchVector.addElement(
					inputString.substring(start, currentIndex));
			}
		}
		Vector matchVector = this.matchVector;
		int thisMatchVectorSize = matchVector.size();
		// Reversed so the longest span is first, where bestMatch reads it, and shorter ones
		// follow.
		if (thisMatchVectorSize > 1) {
			for (i=0; i<thisMatchVectorSize/2; i++) {
				// Swap out-of-sequence elements.
				Object item = this.matchVector.elementAt(i);
				matchVector.setElementAt(
					matchVector.elementAt(thisMatchVectorSize-i-1), i);
				matchVector.setElementAt(item, thisMatchVectorSize-i-1);
			}
		}
		// Fails unless at least one repeat consumed characters.
		if (this.matchVector.size() <= 0) {
			return false;
		} else {
			return true;
		}
	}

	public static void main(String args[]) {
		if (args.length != 2) {
			System.err.println("Usage:  java OnePlusRegexp repeatString string");
				return;
		}
		StringRegexp regexp = new StringRegexp(args[0]);
		OnePlusRegexp onePlusRegexp = new OnePlusRegexp(regexp);
		if (onePlusRegexp.matches(args[1], 0, args[1].length())) {
			System.out.println("It matches:  " + onePlusRegexp.bestMatch());
		} else {
			System.out.println("\"" + args[1] +
							   "\" not matched by \"" + args[0] + "\"");
		}
	}

}
