package sun.server.regexp;

/**
 * Type for a special token in a regular expression.
 * These tokens are used only at compile time.
 **/
// Note that it does not subclass Regexp!!!  It is a data container
// only.
class Token {
    /**
     * type and content are set only by the constructor; matches() compares content literally and
     * case-sensitively.
     */
    public char type;
    public String content;

    Token(char aType, String aContent) {
	type = aType;
	content = aContent;
    }

    /** Return true if "s" matches it at offset "i".
     * "i" must not have extra spaces!!!  That is, "+" must not
     * be allow after or before it for this to work.  It is 
     * assumed that it has already been "eaten".
     **/
    boolean matches(String s, int i) {
	// If not long enough, fail quickly.
	if ((s.length() - i) < content.length()) {
	    // An empty content passes this check and then matches at any offset from 0 to s.length().
	    return false;
	}

	// Try match.
	return s.regionMatches(i, content, 0, content.length());
    }

}
