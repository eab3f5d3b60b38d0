/**
 * Buffers characters from a Reader in a circular array held entirely in static fields, and records
 * each character's line and column in two parallel arrays. readChar first replays characters
 * stepped back by backup; otherwise it advances bufferPos, refilling through fillBuffer, which
 * wraps, limits or grows the arrays so the current token from tokenStart is kept. peekChar marks
 * where a token begins, and getImage, getSuffix and the getBegin and getEnd methods read back from
 * tokenStart and bufferPos. Only the first constructor call is accepted; later input goes through
 * reInit.
 */
public class CharStreamBuffer {
	public static final boolean lineTracking = true;
	static int bufferSize;
	/**
	 * Highest index a fill may reach; after wrapping it is lowered to tokenStart so new input does
	 * not overwrite the current token.
	 */
	static int bufferLimit;
	static int tokenStart;
	/**
	 * Index of the last character returned; -1 before any read, so the first increment gives 0.
	 */
	public static int bufferPos = -1;
	protected static int[] bufferLines;
	protected static int[] bufferColumns;
	protected static int column = 0;
	protected static int line = 1;
	protected static boolean prevCharCR = false;
	protected static boolean prevCharLF = false;
	protected static java.io.Reader inputReader;
	protected static char[] buffer;
	/**
	 * One past the last filled slot.
	 */
	protected static int bufferEnd = 0;
	/**
	 * Number of characters stepped back that readChar will return again without reading or
	 * recounting lines.
	 */
	protected static int backupCount = 0;

	// Grows the input buffer by 2048 characters.
	protected static void expandBuffer(boolean wrapAround) {
		// Each call adds 2048 slots and moves the current token to index 0.
		char[] newBuffer = new char[bufferSize + 2048];
		int[] newLines = new int[bufferSize + 2048];
		int[] newCols = new int[bufferSize + 2048];
		try {
			// Wrapped case: the token runs from tokenStart to the array end and continues from 0.
			// With size 4096, tokenStart 4000 and bufferPos 50, the 96 tail characters are copied,
			// then indices 0 to 49, and bufferPos becomes 146.
			if (wrapAround) {
				System.arraycopy(buffer, tokenStart, newBuffer, 0, bufferSize - tokenStart);
				System.arraycopy(buffer, 0, newBuffer, bufferSize - tokenStart, bufferPos);
				buffer = newBuffer;
				System.arraycopy(bufferLines, tokenStart, newLines, 0, bufferSize - tokenStart);
				System.arraycopy(bufferLines, 0, newLines, bufferSize - tokenStart, bufferPos);
				bufferLines = newLines;
				System.arraycopy(bufferColumns, tokenStart, newCols, 0, bufferSize - tokenStart);
				System.arraycopy(bufferColumns, 0, newCols, bufferSize - tokenStart, bufferPos);
				bufferColumns = newCols;
				bufferEnd = bufferPos += (bufferSize - tokenStart);
			} else {
				// Unwrapped case: everything from tokenStart is shifted down, so tokenStart 100
				// moves bufferPos down by 100.
				System.arraycopy(buffer, tokenStart, newBuffer, 0, bufferSize - tokenStart);
				buffer = newBuffer;
				System.arraycopy(bufferLines, tokenStart, newLines, 0, bufferSize - tokenStart);
				bufferLines = newLines;
				System.arraycopy(bufferColumns, tokenStart, newCols, 0, bufferSize - tokenStart);
				bufferColumns = newCols;
				bufferEnd = bufferPos -= tokenStart;
			}
		} catch (Throwable t) {
			throw new Error(t.getMessage());
		}
		bufferSize += 2048;
		bufferLimit = bufferSize;
		tokenStart = 0;
	}

	// Fills the buffer with input data.
	protected static void fillBuffer()
			throws java.io.IOException {
		// Only a full buffer needs rearranging; otherwise the read just continues at bufferEnd.
		if (bufferEnd == bufferLimit) {
			if (bufferLimit == bufferSize) {
				// At the physical end with more than 2048 free slots before the token: wrap to 0
				// and fill only up to tokenStart.
				if (tokenStart > 2048) {
					bufferEnd = 0;
					bufferPos = 0;
					bufferLimit = tokenStart;
				} else if (tokenStart < 0) {
					bufferEnd = 0;
					bufferPos = 0;
				} else {
					expandBuffer(false);
				}
			} else if (bufferLimit > tokenStart) {
				bufferLimit = bufferSize;
			} else if ((tokenStart - bufferLimit) < 2048) {
				expandBuffer(true);
			} else {
				bufferLimit = tokenStart;
			}
		}
		int i;
		try {
			// End of input closes the reader and is reported as an IOException.
			if ((i = inputReader.read(buffer, bufferEnd, bufferLimit - bufferEnd)) == -1) {
				inputReader.close();
				throw new java.io.IOException();
			} else {
				bufferEnd += i;
			}
		} catch (java.io.IOException e) {
			// On failure, the position increment made by readChar is undone, with backup(0)
			// wrapping -1 to the last slot; a peek's -1 marker is then replaced so the begin
			// getters do not index -1.
			--bufferPos;
			backup(0);
			if (tokenStart == -1) {
				tokenStart = bufferPos;
			}
			throw e;
		}
	}

	public static char peekChar() throws java.io.IOException {
		// The -1 marker lets fillBuffer restart at index 0 when the buffer is full.
		tokenStart = -1;
		char c = readChar();
		tokenStart = bufferPos;
		return c;
	}

	// Must be called for each character read from the stream.
	protected static void updateLineColumn(char c) {
		// A line break is counted on the character after it, so "\r\n" advances the line once:
		// after '\r', a '\n' only sets prevCharLF.
		column++;
		if (prevCharLF) {
			prevCharLF = false;
			// Sets column to 1 and adds 1 to line.
			line += (column = 1);
		} else if (prevCharCR) {
			prevCharCR = false;
			if (c == '\n') {
				prevCharLF = true;
			} else {
				line += (column = 1);
			}
		}
		switch (c) {
		case '\r':
			prevCharCR = true;
			break;
		case '\n':
			prevCharLF = true;
			break;
		case '\t':
			// Tab stops fall at 1, 9, 17 and so on: a tab read at column 3 records column 8, so
			// the next character gets 9.
			column--;
			column += (8 - (column & 07));
			break;
		default:
			break;
		}
		bufferLines[bufferPos] = line;
		bufferColumns[bufferPos] = column;
	}

	public static char readChar() throws java.io.IOException {
		if (backupCount > 0) {
			--backupCount;
			// Replayed characters already carry their recorded positions, so updateLineColumn is
			// skipped; the index wraps at bufferSize.
			if (++bufferPos == bufferSize) {
				bufferPos = 0;
			}
			return buffer[bufferPos];
		}
		if (++bufferPos >= bufferEnd) {
			fillBuffer();
		}
		char c = buffer[bufferPos];
		updateLineColumn(c);
		return c;
	}

	public static int getEndColumn() {
		return bufferColumns[bufferPos];
	}

	public static int getEndLine() {
		return bufferLines[bufferPos];
	}

	public static int getColumn() {
		return bufferColumns[bufferPos];
	}

	public static int getLine() {
		return bufferLines[bufferPos];
	}

	public static int getBeginColumn() {
		return bufferColumns[tokenStart];
	}

	public static int getBeginLine() {
		return bufferLines[tokenStart];
	}

	public static void backup(int amount) {
		backupCount += amount;
		// Steps back circularly: bufferPos 2 with amount 5 and size 4096 gives 4093.
		if ((bufferPos -= amount) < 0) {
			bufferPos += bufferSize;
		}
	}

	public CharStreamBuffer(java.io.Reader reader, int line, int column, int bufferSize) {
		if (inputReader != null) {
			throw new Error(
					"\n   ERROR: Second call to the constructor of a static SimpleCharStream.  You must"
							+ "\n       either use ReInit() or set the JavaCC option STATIC to false"
							+ "\n       during the generation of this class.");
		}
		inputReader = reader;
		CharStreamBuffer.line = line;
		// Stored one lower because updateLineColumn increments before recording, so the first
		// character gets the column given.
		CharStreamBuffer.column = column - 1;
		CharStreamBuffer.bufferSize = bufferSize;
		bufferLimit = bufferSize;
		buffer = new char[bufferSize];
		bufferLines = new int[bufferSize];
		bufferColumns = new int[bufferSize];
	}

	public CharStreamBuffer(java.io.Reader reader, int line, int column) {
		this(reader, line, column, 4096);
	}

	public CharStreamBuffer(java.io.Reader reader) {
		this(reader, 1, 1, 4096);
	}

	/**
	 * Can be called repeatedly; the arrays are reallocated only when the size differs, while
	 * position, flags and the token start are always reset.
	 */
	public void reInit(java.io.Reader reader, int line, int column, int bufferSize) {
		inputReader = reader;
		CharStreamBuffer.line = line;
		CharStreamBuffer.column = column - 1;
		if ((buffer == null) || bufferSize != buffer.length) {
			CharStreamBuffer.bufferSize = bufferSize;
			bufferLimit = bufferSize;
			buffer = new char[bufferSize];
			bufferLines = new int[bufferSize];
			bufferColumns = new int[bufferSize];
		}
		prevCharCR = false;
		prevCharLF = false;
		bufferEnd = 0;
		backupCount = 0;
		tokenStart = 0;
		bufferPos = -1;
	}

	public void reInit(java.io.Reader reader, int line, int column) {
		reInit(reader, line, column, 4096);
	}

	public void reInit(java.io.Reader reader) {
		reInit(reader, 1, 1, 4096);
	}

	public CharStreamBuffer(java.io.InputStream inputStream, int line, int column, int bufferSize) {
		this(new java.io.InputStreamReader(inputStream), line, column, 4096);
	}

	public CharStreamBuffer(java.io.InputStream inputStream, int line, int column) {
		this(inputStream, line, column, 4096);
	}

	public CharStreamBuffer(java.io.InputStream inputStream) {
		this(inputStream, 1, 1, 4096);
	}

	public void reInit(
			java.io.InputStream inputStream, int line, int column, int bufferSize) {
		reInit(new java.io.InputStreamReader(inputStream), line, column, 4096);
	}

	public void reInit(java.io.InputStream inputStream) {
		reInit(inputStream, 1, 1, 4096);
	}

	public void reInit(java.io.InputStream inputStream, int line, int column) {
		reInit(inputStream, line, column, 4096);
	}

	public static String getImage() {
		// The token is tokenStart through bufferPos inclusive; if it wrapped, the tail and the
		// head are joined.
		if (bufferPos >= tokenStart) {
			return new String(buffer, tokenStart, bufferPos - tokenStart + 1);
		} else {
			return new String(buffer, tokenStart, bufferSize - tokenStart) +
					new String(buffer, 0, bufferPos + 1);
		}
	}

	public static char[] getSuffix(int len) {
		char[] sufChars = new char[len];
		// Returns the last len characters ending at bufferPos. With bufferPos 1 and len 5, the
		// last 3 slots of the array are copied, then indices 0 and 1.
		if ((bufferPos + 1) >= len) {
			System.arraycopy(buffer, bufferPos - len + 1, sufChars, 0, len);
		} else {
			System.arraycopy(buffer, bufferSize - (len - bufferPos - 1), sufChars, 0, len -
					bufferPos - 1);
			System.arraycopy(buffer, 0, sufChars, len - bufferPos - 1, bufferPos + 1);
		}
		return sufChars;
	}

	public static void release() {
		buffer = null;
		bufferLines = null;
		bufferColumns = null;
	}

	public static void adjustBeginLineColumn(int newLine, int newCol) {
		int start = tokenStart;
		int end = 0;
		// Counts token characters, including backed-up ones not yet replayed, treating the range
		// circularly.
		if (bufferPos >= tokenStart) {
			end = bufferPos - tokenStart + backupCount + 1;
		} else {
			end = bufferSize - tokenStart + bufferPos + 1 + backupCount;
		}
		int i = 0, j = 0, k = 0;
		int nextColDiff = 0, columnDiff = 0;
		// While consecutive characters share a line, each gets newLine and a column offset from
		// newCol that keeps the original spacing.
		while (i < end && (bufferLines[j = start % bufferSize] == bufferLines[k =
				++start % bufferSize])) {
			bufferLines[j] = newLine;
			nextColDiff = columnDiff + bufferColumns[k] - bufferColumns[j];
			bufferColumns[j] = newCol + columnDiff;
			columnDiff = nextColDiff;
			i++;
		}
		// From the first line change on, newLine is incremented at each further change; the global
		// line and column are then taken from the last slot touched.
		if (i < end) {
			bufferLines[j] = newLine++;
			bufferColumns[j] = newCol + columnDiff;
			while (i++ < end) {
				if (bufferLines[j = start % bufferSize] != bufferLines[++start % bufferSize]) {
					bufferLines[j] = newLine++;
				} else {
					bufferLines[j] = newLine;
				}
			}
		}
		line = bufferLines[j];
		column = bufferColumns[j];
	}
}
