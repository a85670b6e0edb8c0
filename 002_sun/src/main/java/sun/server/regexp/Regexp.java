package sun.server.regexp;

import java.util.Vector;

/**
 * Abstract class representing a regular expression
 *
 */
abstract class Regexp {

	/**
	 * The input string used for matching subexpression patterns.
	 */
	protected String inputString;

	/**
	 * An array of the longest possible matches at the beginning of
	 * the input string.  Used for subexpressions.
	 */
	Vector matchVector;

	/**
	 * The index within matchVector of this subexpression's
	 * successful match.
	 */
	protected int matchIndex;

	Regexp() {
		matchVector = new Vector();
	}

	/**
	 * Returns the input string that is being compared to
	 * this regular expression.
	 * @returns input string.
	 */
	public String inputString() {
		return inputString;
	}

	/**
	 * Returns the minimum input string length required to match
	 * this expression.  This method is used by optimizing classes
	 * that repeat subexpressions.
	 * @returns minimum number of characters.
	 */
	public int minLength() {
		return 0;
	}

	/**
	 * Checks for matches against the specified input starting
	 * at the indexed character.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public boolean matches(String inputString, int start) {
		// A start past the end fails instead of calling with a negative length.
		if (inputString.length() < start) {
			return false;
		}
		return matches(inputString, start,
			inputString.length() - start);
	}

	/**
	 * Determines whether the input string starting from character
	 * index start matches this regular expression.
	 * @param inputString starting point for the match checks
	 * @param start start point within the input string for match checks
	 */
	public abstract boolean matches(String inputString,
		int start, int length);

	/**
	 * Retrieves the match at the current match index.
	 * @return portion of inputString successfully matched by 
	 * matches(inputString).
	 */
	public String match() {
		if (matchVector.size() == 0) {
			return null;
		} else {
			// Before any setMatchIndex this reads whatever matchIndex holds, and -1 after a reset
			// would throw.
			return (String) matchVector.elementAt(matchIndex);
		}
	}

	/**
	 * Retrieves the longest match from matches(inputString).
	 * @return longest portion of inputString successfully matched by 
	 * matches(inputString).
	 */
	public String bestMatch() {
		if (matchVector.size() == 0) {
			return null;
		} else {
			return (String) matchVector.elementAt(0);
		}
	}

	/**
	 * Returns a Vector containing all possible matches.
	 * (this method is used only by more complex classes, not 
	 * applications).
	 * @return vector containing all matches.
	 */
	public Vector matchVector() {
		return matchVector;
	}

	/**
	 * Returns the index within the matchVector of the current match.
	 * @return index within the matchVector of the current match.
	 */
	public int matchIndex() {
		return matchIndex;
	}

	/**
	 * Sets the index within the matchVector of the current match.
	 */
	void setMatchIndex(int matchIndex) {
		// Only the first valid index after resetMatchIndex is kept; later calls are ignored until
		// the next reset.
		if (this.matchIndex >= 0 || matchIndex < 0 ||
			matchIndex >= matchVector.size()) {
				return;
		}
		this.matchIndex = matchIndex;
	}

	/**
	 * Clears the index within the matchVector of the current match.
	 */
	void resetMatchIndex() {
		matchIndex = -1;
	}

	/**
	 * Returns the length of a match within the matchVector
	 * @return length of a match within the matchVector
	 */
	public int matchLength(int matchIndex) {
		if (matchIndex < 0 || matchIndex >= matchVector.size()) {
			// -1 signals an index outside the vector.
			return -1;
		} else {
			return ((String)matchVector.elementAt(matchIndex)).length();
		}
	}

}
