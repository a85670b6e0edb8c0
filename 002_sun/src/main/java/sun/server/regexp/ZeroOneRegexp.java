package sun.server.regexp;

import java.util.Vector;

/**
 * ZeroOneRegexp matches its internal regexp zero or one
 * times.
 */
class ZeroOneRegexp extends Regexp {

    Regexp myRegexp;

    ZeroOneRegexp(Regexp aRegexp) {
	myRegexp = aRegexp;
    }

    /**
     * Returns true if the given substring is a string of characters
     * matched by this regexp.
     **/
    public boolean matches(String s, int start, int length) {
	// Reset per call, as in the other regexps.
	inputString = s;
	matchVector = new Vector();
	
	// First, see if the inner regexp matches it.
	// If aMatcher fails, that doesn't matter, we still
	// have a null match.
	int aMatch = -1;
	// Only the inner match's length is used. The text is taken again from s at start.
	if (myRegexp.matches(s, start, length) ) {
	    // If the regexps made a match, find out how much
	    // they matched.
	    aMatch = myRegexp.bestMatch().length();

	    // Place the match if it is longer than zero
	    if (aMatch > 0) {
		// The non-empty match is added before the empty one, giving the same longest-first order
		// as ZeroPlusRegexp.
		matchVector.addElement(s.substring(start, start + aMatch));
	    }
	}	

	// Add the "null match" 
	matchVector.addElement("");

	// Zero up to one matches always matches
	return true;
    }

    /**
     * args[0] is the literal and args[1] the text. A match is always reported, since zero
     * occurrences are accepted.
     */
    public static void main(String args[]) {
	if (args.length != 2) {
	    System.err.println("Usage:  java ZeroOneRegexp "+
			       "repeatString string");
	    return;
	}

	StringRegexp sr = new StringRegexp(args[0]);
	ZeroOneRegexp r = new ZeroOneRegexp(sr);

	if (r.matches(args[1], 0, args[1].length())) {
	    System.out.println("It matches:  " + r.bestMatch());
	} else {
	    System.out.println("\""+args[1]+"\" not matched by \""+
			       args[0]+"\"");
	}
    }
}
