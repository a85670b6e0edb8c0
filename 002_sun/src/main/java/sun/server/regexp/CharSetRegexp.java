package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression describing a set of characters, single or within
 * ranges, inclusive or exclusive.
 *
 */
class CharSetRegexp extends Regexp {

	private boolean charSet[];
	private boolean useSetComplement;

	CharSetRegexp(String str) {
		// One entry for each of the 65536 char codes, so any char of the pattern or input is covered.
		charSet = new boolean[65536];
		useSetComplement = false;
		int firstIndex, lastIndex, len;

		firstIndex = 0;
		lastIndex = 0;
		if (str.length() == 0) {
			return;
		}
		char strChar[] = new char[str.length()];
		len = strChar.length;
		str.getChars(0, strChar.length, strChar, 0);

		if (strChar[firstIndex] == '^') {
			useSetComplement = true;
			firstIndex++;
		}
		// Ranges are expanded first and their three chars are zeroed so the literal pass below
		// skips them.
		for (int i = firstIndex+1; i < len-1; i++) {
			if (strChar[i] == '-') {
				// A dash after a zeroed char or before another dash ends parsing and leaves the
				// set partly built.
				if (strChar[i-1] != 0 && strChar[i+1] != '-') { 
					for (int x = (int)strChar[i-1];
					  	 	x <= (int)strChar[i+1]; x++) {
						charSet[x] = true;
					}
					strChar[i+1] = 0; strChar[i] = 0; strChar[i-1] = 0;
				} else { // dash misplaced--invalid charset for now
					return;
				}
			}
		}
		// A leading ']' or '-' is a literal; the ']' case applies only when the tokenizer passes
		// one through.
		if (strChar[firstIndex] == ']') {
			charSet[']'] = true;
			firstIndex++;
		} else if (strChar[firstIndex] == '-') {
			charSet['-'] = true;
			firstIndex++;
		}
		for (int j = firstIndex; j < len; j++) {
			// Zero entries are consumed range chars, so a literal char zero cannot be listed.
			if (strChar[j] > 0) {
				charSet[(int)strChar[j]] = true;
			}
		}

		// After '^' the set becomes its complement over all char codes.
		if (useSetComplement) {
			for (int k=0; k < charSet.length; k++) {
				charSet[k] = !charSet[k];
			}
		}
	}

	public int minLength() {return 1;}

	/**
	 * Checks whether the character at the start position belongs
	 * to this character set.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		matchVector = new Vector();
		if (start < inputString.length() && 
		  	length >= 1 && 
		  	charSet[(int)inputString.charAt(start)]) {
			matchVector.addElement(inputString.substring(start, start+1));
			return true;
		}
		return false;
	}

	public static void main(String[] args) {
		if (args.length != 2) {
			System.err.println(
				"Usage:  java CharSetRegexp charSetString string");
				return;
		}
		CharSetRegexp regexp = new CharSetRegexp(args[0]);
		if (regexp.matches(args[1], 0, args[1].length())) {
			System.out.println("It matches:  " + regexp.bestMatch());
		} else {
			System.out.println("\"" + args[1] +
							   "\" not matched by regexp \"" + args[0] + "\"");
		}
	}

}
