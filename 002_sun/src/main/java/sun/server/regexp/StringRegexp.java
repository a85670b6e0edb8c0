package sun.server.regexp;

import java.util.Vector;

/**
 * StringRegexp matches a known string such as "http".
 */
class StringRegexp extends Regexp {

    protected String pattern;

    StringRegexp(String aPattern) {
	this.pattern = aPattern;
    }

    /**
     * Returns true if the given substring is a string of characters
     * matched by this regexp.
     **/
    public boolean matches(String s, int start, int length) {
	// Each call resets the input and the match list, so nothing from an earlier call carries over.
	inputString = s;
	matchVector = new Vector();

	// If we are NOT at the end of the substring, and it matches
	// the pattern, then it is good.
	if ((pattern.length() <= length) &&
	      s.regionMatches(false, 
			      start, pattern, 0, pattern.length()) ) {
	    // Matching is case-sensitive and anchored at start, and a pattern longer than length fails
	    // before comparing; the only recorded match is the pattern itself.
	    matchVector.addElement(pattern); 
	    return true;
	} else {
	    return false;
	}
    }

}
