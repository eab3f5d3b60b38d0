// A small stand-in for the Scheme interpreter the program was built against, which no package
// registry serves; written for this project, it covers only what scenario scripts use.
// The reader: lists, 'x (quote), strings with \\ and \" escapes, integers and decimals, #t and #f,
// symbols, and comments from ';' to the end of the line.
import java.io.IOException;
import java.io.PushbackReader;
import java.util.Vector;

public class IO {

	static final Object eofObject = new Object() {
		public String toString() {
			return "#<eof>";
		}
	};

	static final Symbol QUOTE = Symbol.intern("quote");

	// Reads one datum; eofObject at the end of input.
	static Object read(PushbackReader in) throws IOException {
		int c = skipSpace(in);
		if (c == -1) {
			return eofObject;
		}
		if (c == '(') {
			Vector items = new Vector();
			while ((c = skipSpace(in)) != ')') {
				if (c == -1) {
					throw new RuntimeException("Scheme: end of input inside a list");
				}
				in.unread(c);
				items.add(read(in));
			}
			Object list = Pair.EMPTY;
			for (int i = items.size() - 1; i >= 0; i--) {
				list = new Pair(items.get(i), list);
			}
			return list;
		}
		if (c == ')') {
			throw new RuntimeException("Scheme: unexpected )");
		}
		if (c == '\'') {
			Object datum = read(in);
			if (datum == eofObject) {
				throw new RuntimeException("Scheme: end of input after '");
			}
			return new Pair(QUOTE, new Pair(datum, Pair.EMPTY));
		}
		if (c == '"') {
			StringBuffer buf = new StringBuffer();
			while ((c = in.read()) != '"') {
				if (c == '\\') {
					c = in.read();
				}
				if (c == -1) {
					throw new RuntimeException("Scheme: end of input inside a string");
				}
				buf.append((char) c);
			}
			return buf.toString();
		}
		StringBuffer buf = new StringBuffer();
		while (c != -1 && !Character.isWhitespace(c) && "()\";'".indexOf(c) < 0) {
			buf.append((char) c);
			c = in.read();
		}
		if (c != -1) {
			in.unread(c);
		}
		String token = buf.toString();
		if (token.equals("#t")) {
			return Boolean.TRUE;
		}
		if (token.equals("#f")) {
			return Boolean.FALSE;
		}
		Object number = parseNumber(token);
		if (number != null) {
			return number;
		}
		return Symbol.intern(token);
	}

	// An integer gives a Long, a decimal a Double; anything else null.
	static Object parseNumber(String token) {
		if (token.matches("[+-]?[0-9]+")) {
			return Long.valueOf(token);
		}
		if (token.matches("[+-]?([0-9]+\\.[0-9]*|\\.[0-9]+)")) {
			return Double.valueOf(token);
		}
		return null;
	}

	// Skips white space and comments; returns the next character, or -1.
	static int skipSpace(PushbackReader in) throws IOException {
		int c = in.read();
		while (c != -1) {
			if (c == ';') {
				while (c != -1 && c != '\n') {
					c = in.read();
				}
			} else if (!Character.isWhitespace(c)) {
				break;
			} else {
				c = in.read();
			}
		}
		return c;
	}
}
