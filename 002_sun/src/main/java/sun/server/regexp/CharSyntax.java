package sun.server.regexp;

/**
 * Character classes used by the word boundary regular expressions.
 *
 */
class CharSyntax {

	/**
	 * Returns true if the character is a letter or a digit, that is
	 * a character that may be part of a word.
	 * @param c the character to check
	 */
	static boolean isAlphaNumeric(char c) {
		// Counts all Unicode letters and digits, not only ASCII, so 'é' is part of a word.
		return Character.isLetterOrDigit(c);
	}

}
