package sun.server.regexp;

import java.util.Vector;

/**
 * Regular expression all of whose matches are included in its 
 * match vector.
 *
 */
class GroupingRegexp extends Regexp {

	protected Vector reVector;

	protected int matchStart;

	protected int minLength;

	GroupingRegexp() {
		reVector = new Vector(5);
		// -1 marks the minimum as not yet computed; it is cached on first call, so adding
		// afterward leaves it stale.
		minLength = -1;
	}

	void add(Regexp regexp) {
		reVector.addElement(regexp);
	}
	public int minLength() {
		if (minLength < 0) {
			int newMin = 0;
			for (int i=0; i<reVector.size(); i++) {
				newMin += ((Regexp)reVector.elementAt(i)).minLength();
			}
			minLength = newMin;
		}
		return minLength;
	}

	public boolean matches(String inputString, int start, int length) {
		this.inputString = inputString;
		this.matchVector = new Vector();
		this.matchStart = start;
		// All matches are measured from matchStart and recorded only when the last subexpression
		// succeeds.
		return findMatches(0, start);
	}

	/*
	 * Recursive routine for finding all matches, so that the match vector
	 * will contain all longest individual matches.  ZeroOneRegexp, ZeroPlusRegexp
	 * and OnePlusRegexp add shorter match substitutes at the end of their vectors.
	 * This ensures that other expressions will be given the opportunity to match
	 * on the enclosing grouping level.
	 * @param position index within reVector of expression matched against input
	 * @param start start point within the input string to match
	 * @returns true if successful, false if error.
	 */
	protected boolean findMatches(int position, int start) {
		int i;
		int regexpVectorSize = reVector.size();
		boolean success = false;

		// Running off the list of subexpressions or the end of the input counts as failure.
		if (position >= regexpVectorSize || inputString == null ||
			start > inputString.length()) {
			return false;
		}
		Regexp regexp = (Regexp)reVector.elementAt(position);

		if (regexp.matches(inputString, start)) {
			// Cleared first so the first successful alternative below is the one that
			// setMatchIndex keeps.
			regexp.resetMatchIndex();
			for (i=0; i<regexp.matchVector.size(); i++) {
				int thisMatchLength = regexp.matchLength(i);
				if (position >= regexpVectorSize-1) {
					matchVector.addElement(inputString.substring(
						matchStart, start + thisMatchLength));
					success = true;
				} else if (findMatches(position+1, start+thisMatchLength)) {
					success = true;
				}
				if (success) {
					regexp.setMatchIndex(i);
				}
			}
		}
		return success;
	}

}
