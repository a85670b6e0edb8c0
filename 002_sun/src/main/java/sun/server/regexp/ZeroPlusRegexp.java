package sun.server.regexp;

import java.util.Vector;

/**
 * ZeroPlusRegexp matches its internal regexp zero or more
 * times.
 */
class ZeroPlusRegexp extends Regexp {

    Regexp myRegexp;
  
    ZeroPlusRegexp(Regexp aRegexp) {
	myRegexp = aRegexp;
    }

    /**
     * Returns true if the given substring is a string of characters
     * matched by this regexp.
     **/
    public boolean matches(String s, int start, int length) {
	inputString = s;
	matchVector = new Vector();
	
	// We do ALWAYS have a zero-match, which 
	// is greedy and matches right away!
	matchVector.addElement("");

	// If the inner regexp is zero length, we don't want to 
	// loop forever so make sure length is updated...
	int aMatch = 1;

	// Loop until we suceed to match zero.
	int startPos = start;
	// aMatch starts at 1 only to enter the loop. Once the inner regexp matches empty, the loop
	// stops instead of repeating at the same position.
	int matchLength = length;
	// The loop also stops when the remaining length is below the inner minLength or when the inner
	// regexp fails.
	while ((aMatch > 0) 
	       && (matchLength >= myRegexp.minLength()) 
	       &&  myRegexp.matches(s, startPos, matchLength) ) {
	    // If the regexps made a match, find out how much
	    // they matched.
	    aMatch = myRegexp.bestMatch().length();

	    // Place the match if it is longer than zero
	    if (aMatch > 0) {
		startPos += aMatch;
		matchLength -= aMatch;
		// Each entry is the prefix from start, so the entries grow. For inner "ab" on "ababx" the
		// list is "", "ab", "abab".
		matchVector.addElement(s.substring(start, startPos));
	    }
	}	


	// The order is actually opposite what you would
	// think since we want to try the largest matches first.
	// Despite the fact the we add the largest one LAST!
	if (matchVector.size() > 1) {
	    int size = matchVector.size();
	    // Reversing turns that list into "abab", "ab", "", longest first. size/2 swaps leave the
	    // middle element in place when the size is odd.
	    for (int i = 0; i < (size/2); i++) {
		// Swap the object at index [0 + i] with
		// [size - i - 1].  
		Object temp = matchVector.elementAt(i);
		matchVector.setElementAt(matchVector.elementAt(size - i - 1),
					   i);
		matchVector.setElementAt(temp, size - i - 1);
	    }
	}

	// Zero or more matches always matches
	return true;
    }

    /**
     * Same test driver as ZeroOneRegexp; it always reports a match.
     */
    public static void main(String args[]) {
	if (args.length != 2) {
	    System.err.println("Usage:  java ZeroPlusRegexp "+
			       "repeatCharSet string");
	    return;
	}

	StringRegexp sr = new StringRegexp(args[0]);
	ZeroPlusRegexp r = new ZeroPlusRegexp(sr);

	if (r.matches(args[1], 0, args[1].length())) {
	    System.out.println("It matches:  " + r.bestMatch());
	} else {
	    System.out.println("\""+args[1]+"\" not matched by \""+
			       args[0]+"\"");
	}
    }
}
