/**
 * Lexical error of TokenManager: an invalid lexical state, a second construction, or a character
 * no token can start with.
 */
public class TokenMgrError extends Error {

	/**
	 * 0 lexical error, 1 static lexer constructed twice, 2 invalid lexical state.
	 */
	int errorCode;

	public TokenMgrError(String message, int reason) {
		super(message);
		errorCode = reason;
	}

	public TokenMgrError(boolean eofSeen, int lexState, int line, int column, String after, char curChar, int reason) {
		this("Lexical error at line " + line + ", column " + column + ".  Encountered: "
				+ (eofSeen ? "<EOF> " : ("\"" + curChar + "\"") + " (" + (int) curChar + "), ")
				+ "after : \"" + after + "\"", reason);
	}
}
