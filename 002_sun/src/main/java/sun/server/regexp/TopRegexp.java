package sun.server.regexp;

class TopRegexp extends GroupingRegexp {

    /**
     * Ten slots, so that every single digit after a backslash in buildString, \0 through \9, names
     * a group.
     */
    static final int maxGroups = 10;

    Regexp [] groupings = new Regexp[maxGroups];

    /**
     * Return the match for the given level.
     * Returns "" if there is none.
     **/
    String matchForLevel(int level) {
	// Out-of-range levels give "" rather than an exception, so buildString never fails on a digit.
	if ((level < 0) || (level >= maxGroups)) {
	    return "";
	}

	// If nothing found, return "";
	if (groupings[level] == null) {
	    return "";
	}

	return groupings[level].match();
    }

    /**
     * @return the nth grouping, null if none.
     **/
    Regexp getGroup(int n) {
	if (n >= maxGroups) {
	    return null;
	}

	return groupings[n];
    }

    /**
     * Sets the nth grouping.  Ignored if "n" is not below maxGroups.
     **/
    void setGroup(int n, Regexp regexp) {
	if (n < maxGroups) {
	    groupings[n] = regexp;
	}
    }

    /**
     * Zero out all the groups for next time.
     **/
    void clearGroups() {
	for (int i = 0; i < maxGroups; i++) {
	    groupings[i] = null;
	}
    }


    /**
     * Substitutes \0 - \9 in the given string with the 
     * current group matches, and \& with the best match.
     * The results are returned in a string.
     **/
    public String buildString(String base) {
	StringBuffer newString = new StringBuffer(5);

	for (int i = 0; i < base.length(); i++) {
	    // A backslash as the last character is not an escape and is copied as is.
	    if ((base.charAt(i) == '\\') && (i != base.length() - 1)){
		// Special case for \&
		if (base.charAt(i + 1) == '&') {
		    newString.append(bestMatch());
		    i++;
	        // Numeric sequence
		} else if (Character.isDigit(base.charAt(i + 1))) {
		    // Character.digit maps any digit isDigit accepts to 0-9. For example, with group 1
		    // matched as "ab", "x\1y" becomes "xaby".
		    newString.append(matchForLevel(
			     Character.digit(base.charAt(i + 1),10)));
		    i++;
		} 
		// Ordinary sequence
		else {
		    // Any other escaped character is copied without its backslash, so "\\" yields one
		    // backslash.
		    newString.append(base.charAt(i + 1));
		    i++;
		}		
	    }
	    else {
		newString.append(base.charAt(i));
	    }
	}

	return newString.toString();
    }


}
