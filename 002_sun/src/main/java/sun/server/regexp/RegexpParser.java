package sun.server.regexp;

import java.util.Vector;

/**
 * Takes a string and parses it into a regular expression tree.
 *
 */

class RegexpParser {

	/**
	 * State is static, so parse is not safe to run from two threads at once.
	 */
	static TopRegexp topRegexp;

	/**
	 * The index of the current token presently being parsed.
	 */
	static int tokenIndex;

	private static int groupIndex = -1;

	static final Token bolToken = new Token('^', "^");
	static final Token eolToken = new Token('$', "$");
	static final Token bowToken = new Token('<', "\\<");
	static final Token eowToken = new Token('>', "\\>");
	static final Token dotToken = new Token('.', ".");
	static final Token charToken = new Token('c', "");
	static final Token charSetToken = new Token('[', "[");
	static final Token zeroPlusToken = new Token('*', "*");
	static final Token onePlusToken = new Token('+', "+");
	static final Token zeroOneToken = new Token('?', "?");
	static final Token beginGroupToken =
		new Token('(',"\\(");
	static final Token endGroupToken =
		new Token(')',    "\\)");
	/**
	 * Tried in this order at each position, with the escaped two-char tokens listed as whole
	 * strings so a backslash is matched before a plain char.
	 */
	static Token atomicTokens[] =
		{ bolToken, eolToken, bowToken, eowToken, dotToken, zeroPlusToken,
		  onePlusToken, zeroOneToken, beginGroupToken, endGroupToken };


	/**
	 * Parses a regular expression into Regexp objects, using recursion to
	 * handle nested and branching regexps.  The format of the returned Regexp
	 * is TopRegexp(OtherRegexpObjects).
	 * @param regexpString regular expression to convert to Regexp objects
	 */
	public static TopRegexp parse(String regexpString) {
		// Resets the shared position and depth before each parse; the first group parsed becomes
		// the top.
		tokenIndex = 0;
		groupIndex = -1;
		return (TopRegexp)parseTokens(tokenize(regexpString));
	}

	/**
	 * Converts a regular expression string into a vector of tokens
	 * representing instances of regular expression matchable strings.
	 * @param regexpString regular expression to parse
	 * @returns vector of tokens (individual matchable strings).
	 */
	static Vector tokenize(String regexpString) {
		Vector vector = new Vector(5);
		if (regexpString == null) {
			// Null input, an unclosed '[', or a trailing backslash all give null, which
			// parseTokens turns into a null result.
			return null;
		}
		for (int i=0, len=regexpString.length(); i<len;) {
			boolean tokenNotFound = true;
			for (int j=0; j < atomicTokens.length; j++) {
				Token token = atomicTokens[j];
				if (token.matches(regexpString, i)) {
					vector.addElement(token);
					i += token.content.length();
					tokenNotFound = false;
					break;
				}
			}
			if (tokenNotFound) {
				if (charSetToken.matches(regexpString, i)) {
					i += charSetToken.content.length();
					int start = i;
					// The char right after '[' is taken without checking for ']', so "[]]" makes a
					// set holding ']'.
					i++;

					if (i >= len) { // Syntax error
						return null;
					}
					while (i < len &&
					 	  regexpString.charAt(i) != ']') {
						i++;
					}
					if (i < len) {
						String contents =
							regexpString.substring(start, i);
						vector.addElement(new Token(
							'[', contents));
						i++;
						continue;
					} else {
						return null;
					}
				}
				char nextChar = regexpString.charAt(i);
				if (nextChar == '\\') {
					if (i+1 >= len) {  // Syntax error
						return null;
					} else {
						// Only n, t and f are translated; any other escaped char stands for
						// itself.
						nextChar = regexpString.charAt(++i);
						if (nextChar == 'n') {
							nextChar = '\n';
						} else if (nextChar == 't') {
							nextChar = '\t';
						} else if (nextChar == 'f') {
							nextChar = '\f';
						}
					}
				}
				vector.addElement(new Token('c', 
					String.valueOf(nextChar)));
				i++;
			}
		}
		return vector;
	}

	/**
	 * Parses a vector of tokens into a regular expression.
	 * If the initial token predicate indicates the beginning
	 * of a group, then parseGroup() is called.
	 */
	static Regexp parseTokens(Vector tokens) {
		if (tokens == null || tokens.size() == 0) {
			return null;
		}
		Token nextToken = 
			(Token)tokens.elementAt(tokenIndex);
		if (nextToken == null || 
			nextToken.type == endGroupToken.type) {
			return null;
		}
		// The top level and each "\(" open a group; anything else is one atom.
		if (groupIndex < 0 || 
			nextToken.type == beginGroupToken.type) {
			return parseGroup(tokens); 
		} else {
			return parseIndividual(tokens); 
		}
	}

	static GroupingRegexp parseGroup(Vector tokens) {
		Regexp regexp = null;
		GroupingRegexp thisGroupingRegexp = null;
		groupIndex++;

		// First group is always the top-level regexp.
		if (groupIndex == 0) {
			thisGroupingRegexp = topRegexp = new TopRegexp();
			topRegexp.setGroup(groupIndex, thisGroupingRegexp);
		} else {
			thisGroupingRegexp = new GroupingRegexp();
			Token nextToken = 
				(Token)tokens.elementAt(tokenIndex);
			if (nextToken.type == beginGroupToken.type) {
				tokenIndex++;
				if (tokenIndex >= tokens.size()) {
					return null;  // Syntax error
				}
				nextToken = 
					(Token)tokens.elementAt(tokenIndex);
			}
		}
		// The last group added is always the current one--
		// used for appending the regexpGroup
		// when branches and repetitions are added.
		topRegexp.setGroup(groupIndex, thisGroupingRegexp);

		while (tokenIndex < tokens.size()) {
			Token nextToken =
				(Token)tokens.elementAt(tokenIndex);
			if (nextToken == null || nextToken.type == endGroupToken.type) {
				break;
			}
			// Each atom or nested group may take one following '*', '+' or '?'; a second one fails
			// as a syntax error.
			if ((regexp = parseTokens(tokens)) == null) {
				return null;  // Syntax error
			}
			if (tokenIndex < tokens.size()) {
				boolean replaceIfGroup = false;
				Token lookAheadToken =
					(Token)tokens.elementAt(tokenIndex);
				if (lookAheadToken.type == zeroPlusToken.type) {
					// When a nested group is wrapped, the wrapper replaces it in the group table.
					replaceIfGroup = regexp instanceof GroupingRegexp;
					regexp = new ZeroPlusRegexp(regexp);
					tokenIndex++;
				} else if (lookAheadToken.type == onePlusToken.type) {
					replaceIfGroup = regexp instanceof GroupingRegexp;
					regexp = new OnePlusRegexp(regexp);
					tokenIndex++;
				} else if (lookAheadToken.type == zeroOneToken.type) {
					replaceIfGroup = regexp instanceof GroupingRegexp;
					regexp = new ZeroOneRegexp(regexp);
					tokenIndex++;
				}
				if (replaceIfGroup) {
					// Subsitute Repeating or branchingregexp in grouping.
					topRegexp.setGroup(groupIndex, regexp);
				}
			}
			thisGroupingRegexp.add(regexp);
		}
		// Consumes the closing "\)"; an unmatched one at top level ends the parse early without
		// error.
		if (tokenIndex < tokens.size() && 
			((Token)tokens.elementAt(tokenIndex)).type == endGroupToken.type) {
			tokenIndex++;
		}
		return thisGroupingRegexp;
	}

	static Regexp parseIndividual(Vector tokens) {
		Token token = 
			(Token)tokens.elementAt(tokenIndex);
		Regexp regexp;
		if (token.type == bolToken.type) {
			regexp = new BolRegexp();
		} else if (token.type == eolToken.type) {
			regexp = new EolRegexp();
		} else if (token.type == bowToken.type) {
			regexp = new BowRegexp();
		} else if (token.type == eowToken.type) {
			regexp = new EowRegexp();
		} else if (token.type == dotToken.type) {
			regexp = new DotRegexp();
		} else if (token.type == charToken.type) {
			regexp = new CharRegexp(token.content);
		} else if (token.type == charSetToken.type) {
			regexp = new CharSetRegexp(token.content);
		} else {
			// Syntax error
			return null;
		}
		// Advances only after a recognised atom; an unknown token returns null and leaves the
		// position unchanged.
		tokenIndex++;
		return regexp;
	}

}
