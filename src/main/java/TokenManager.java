/*
 * Splits a character stream into tokens using static state that every method shares, so the
 * constructor may run only once and reInit swaps the stream afterwards. getNextToken skips blanks,
 * and then moveStringLiteralDfa0 through moveStringLiteralDfa10 follow the fixed keyword texts one
 * character at a time. The kinds that are still possible are kept as bits in two longs. When no
 * keyword can continue, or one completes, control passes to moveNfa, which runs a state set over
 * nextStates so that a longer match of another pattern can win. The longest match is left in
 * matchedKind and matchedPos, surplus characters are backed up, and matchedToken builds the
 * result.
 */
import java.io.IOException;
import java.io.PrintStream;

public class TokenManager implements ParserConstants 
{
	/* debug routines */
	public static PrintStream debugStream = System.out;

	/**
	 * Replaces the stream for every caller at once, because debugStream is static.
	 */
	public static void setDebugStream(PrintStream stream) 
	{
		debugStream = stream;
	}

	/* grammer tables */
	static final long[] charClassMaskHigh = {0xfffffffffffffffeL, 0xffffffffffffffffL, 0xffffffffffffffffL, 0xffffffffffffffffL};
	/**
	 * canMove reads this table for characters of 128 and above whose high byte is 0. lowWord,
	 * which is the low byte shifted right by 6, picks the word, and lowBit picks the bit. Worked:
	 * character 233 gives word 3 and bit 41, and word 3 has every bit set, so it passes. Words 0
	 * and 1 are never consulted, since codes below 128 take the two faster branches of moveNfa.
	 */
	static final long[] charClassMaskLow = {0x0L, 0x0L, 0xffffffffffffffffL, 0xffffffffffffffffL};
	/**
	 * Flat list of NFA state numbers. addStateRange and appendStateRange copy an inclusive slice
	 * of it into stateSet. Worked: addStateRange(0, 2) adds states 11, 12 and 14, and
	 * appendStateRange(16, 18) appends 21, 32 and 33.
	 */
	static final int[] nextStates = { 11, 12, 14, 40, 3, 42, 43, 48, 49, 52, 53, 9, 40, 0, 4, 41, 21, 32, 33, 5, 6, 9, 11, 12, 16, 14, 22, 23, 25, 28, 29, 31, 35, 36, 38, 42, 43, 48, 49, 52, 53, 9, 44, 45, 9, 52, 53, 9, 7, 8, 13, 15, 17, 46, 47, 50, 51, 54, 55, };

    /*
     * token image table: the fixed text of each literal token kind,
     * null where the text is taken from the input
     */
    public static final String[] literalImages = 
    {
    	"",
    	null, null, null, null, null, null, null, null, null, null, null, null, null, null,
    	"map", "name", "name2", "width", "height", "terra", "terrain", "gif", "move", "mechanic",
    	"armor", "maneuver", "count", "piece", "body", "larm", "rarm", "unit", "mech", "x", "y", "location", 
    	"type", "rest", "right", "left", "back", "belong", "pilot", "accuracy", "agility", "defence", "luck",
    	"weapon", "range", "energy", "air", "ground", "sphere", "weight", "hand", "gun", "missile", "single", "sound",
    	"gain", "game", "i", "fireball", "explosion", "platoon", "land", "buil", "building", "density",
    	"turn", "think", "headquarter", "complete", "blade", "strength", 

        null,            
        "{",
        "}"
    };
	
    /** Lexer state names. */
    public static final String[] lexStateNames = 
    {
        "DEFAULT"  
    };
    
    /**
     * Holds, for each of the 57 NFA states, the round in which it was last added. addState
     * compares this with round, so a state enters the next-state list at most once per character.
     */
    private static final int[] stateRounds = new int[57];
    /**
     * Two halves of 57 slots each. moveNfa reads the current states from one half while writing
     * the next states into the other, then swaps the halves through startsAt = 57 - startsAt.
     */
    private static final int[] stateSet = new int[114];
    /**
     * Bitset over token kinds, where kind k sits in word k >> 6 at bit k & 63. Worked: kind 76 is
     * word 1, bit 12, which 0x7fff sets, so getNextToken returns it. Kind 6 is word 0, bit 6,
     * which is clear, so it is not returned.
     */
    static final long[] returnedTokens = {0xffffffffffffd201L, 0x7fffL};
    /**
     * Same layout as returnedTokens; the set bits are kinds 1 to 8.
     */
    static final long[] skipTokens = {0x1feL, 0x0L};
    /**
     * Same layout. Bits 6, 7 and 8 are set, and getNextToken chains tokens of these kinds instead
     * of returning them.
     */
    static final long[] specialTokens = {0x1c0L, 0x0L};
    /**
     * Current lexical state. setLexState accepts only 0, the index of the single entry in
     * lexStateNames.
     */
    static int lexState = 0;
    static int defaultLexState = 0;
    /**
     * Character most recently taken from inputStream. Every matching method reads it, and the
     * keyword steps and moveNfa overwrite it as they advance.
     */
    protected static char curChar;
    /**
     * Null until the first constructor call; the constructor uses that to detect a second
     * construction.
     */
    protected static CharStreamBuffer inputStream;
    /**
     * Next free slot in stateSet while moveNfa collects the states for the following character.
     */
    static int newStateCount;
    /**
     * Stamp for the current character in moveNfa, compared with stateRounds. reInitRounds resets
     * it before it can overflow.
     */
    static int round;
    /**
     * Offset of the last character of the longest match so far, counted from the token's first
     * character. The token is matchedPos + 1 characters long.
     */
    static int matchedPos;
    /**
     * Kind of the longest match so far. 0x7fffffff means nothing has matched yet, and getNextToken
     * treats that value as a lexical error.
     */
    static int matchedKind;


    /**
     * Decides how the NFA resumes when keyword matching stops at offset pos, given the kinds still
     * possible in active0 and active1. Depending on which kinds remain, it does one of three
     * things. It records the text so far as word kind 76 ending at pos and returns state 19; or it
     * returns 19 and leaves an earlier match in place; or it returns -1 so the NFA starts with no
     * state. Worked: input ending after "ma" reaches case 1 with kind 15 still possible, so kind
     * 76 is recorded at offset 1.
     */
    private static final int stopStringLiteralDfa(int pos, long active0, long active1)
    {
        switch (pos)
        {
            // At offset 0, when only the single-character keywords of kinds 34, 35 and 62 remain,
            // their match stands and state 19 may still extend it.
            case 0:
                if ((active0 & 0xbffffff3ffff8000L) == 0L && (active1 & 0xfffL) == 0L) 
                	if ((active0 & 0x4000000c00000000L) != 0L)
                		return 19;
                	else
                		return -1;
                matchedKind = 76;
                return 19;
            case 1:
                if ((active0 & 0xbffffff3ffff8000L) == 0L && (active1 & 0xfffL) == 0L)
                	return -1;
                matchedKind = 76;
                matchedPos = 1;
                return 19;
            case 2:
                if ((active0 & 0xbef7fff3ffbf0000L) == 0L && (active1 & 0xfffL) == 0L)
                	if ((active0 & 0x108000000408000L) != 0L)
                		return 19;
                	else
                		return -1;
                matchedKind = 76;
                matchedPos = 2;
                return 19;
            case 3:
                if ((active0 & 0x8e777c901e3c0000L) == 0L && (active1 & 0xfa3L) == 0L)
                	if ((active0 & 0x30808363e1830000L) == 0L && (active1 & 0x5cL) == 0L)
                		return -1;
                	else
                		return 19;
                // Offsets 3 and 4 keep a keyword already recorded at the same offset. Worked:
                // after "name", kind 16 stays at offset 3 instead of being replaced by 76.
                if (matchedPos != 3)
                {
                	matchedKind = 76;
                	matchedPos = 3;
                }
                return 19;
            case 4:
                if ((active0 & 0x8675741005080000L) == 0L && (active1 & 0xb33L) == 0L)
                	if ((active0 & 0x80208801a360000L) == 0L && (active1 & 0x480L) == 0L)
                		return -1;
                	else
                		return 19;
                if (matchedPos != 4)
                {
                	matchedKind = 76;
                	matchedPos = 4;
                }
                return 19;
            case 5:
                if ((active0 & 0x8200701005200000L) == 0L && (active1 & 0xb33L) == 0L)
                	if ((active0 & 0x475040000080000L) != 0L)
                		return 19;
                	else
                		return -1;
                matchedKind = 76;
                matchedPos = 5;
                return 19;
            case 6:
                if ((active0 & 0x8000101005000000L) == 0L && (active1 & 0xb11L) == 0L)
                	if ((active0 & 0x200600000200000L) == 0L && (active1 & 0x22L) == 0L)
                		return -1;
                	else
                		return 19;
                matchedKind = 76;
                matchedPos = 6;
                return 19;
            // From offset 7 the high word decides first, because kinds 64 and 72 are the only
            // candidates longer than eight characters.
            case 7:
                if ((active1 & 0x101L) != 0L)
                {
                    matchedKind = 76;
                    matchedPos = 7;
                    return 19;
                }
                if ((active0 & 0x8000101005000000L) == 0L && (active1 & 0xa10L) == 0L)
                    return -1;
                return 19;
            case 8:
                if ((active1 & 0x100L) != 0L)
                {
                    matchedKind = 76;
                    matchedPos = 8;
                    return 19;
                }
                if ((active1 & 0x1L) != 0L)
                    return 19;
                return -1;
            case 9:
                if ((active1 & 0x100L) != 0L)
                {
                    matchedKind = 76;
                    matchedPos = 9;
                    return 19;
                }
                return -1;
            default :
                return -1;
        }
    }
    /**
     * Hands a failed keyword attempt to the NFA. pos is the offset of the last character that
     * fitted a keyword, so the NFA resumes at pos + 1, the offset of curChar, from the state
     * stopStringLiteralDfa picks.
     */
    private static final int startNfa(int pos, long active0, long active1)
    {
        return moveNfa(stopStringLiteralDfa(pos, active0, active1), pos + 1);
    }
    /**
     * Ends a token that cannot grow, recording kind at pos and returning the count of characters
     * read. For the braces at pos 0 that count is 1, so getNextToken backs nothing up.
     */
    private static final int stopAtPos(int pos, int kind)
    {
        matchedKind = kind;
        matchedPos = pos;
        return pos + 1;
    }
    /**
     * Records a completed keyword of the given kind ending at pos, then reads one more character
     * so the NFA can let a longer match replace it. Worked: after "map" (kind 15 at pos 2), a
     * following character 115 is accepted by state 19, so kind 76 is set at offset 3 and the token
     * becomes a word. A character that state 19 rejects leaves kind 15. If input ends, pos + 1
     * characters were read and the keyword stands.
     */
    private static final int startNfaWithStates(int pos, int kind, int state)
    {
        matchedKind = kind;
        matchedPos = pos;
        try { curChar = inputStream.readChar(); }
        catch(IOException e) { return pos + 1; }
        return moveNfa(state, pos + 1);
    }
    /**
     * Dispatches on the first character, which is already in curChar. Each case passes the kinds
     * of the keywords that begin with it, as bits in two longs. Kind k is bit k of the first long
     * for k below 64, and bit k - 64 of the second otherwise. Worked: character 110 passes
     * 0x30000, bits 16 and 17, the kinds of name and name2. A character that starts no keyword
     * goes to the NFA start state 10 at offset 0.
     */
    private static final int moveStringLiteralDfa0()
    {
        switch(curChar)
        {
            case 97:
                return moveStringLiteralDfa1(2304576405372928L, 0x0L);
            case 98:
                return moveStringLiteralDfa1(6597606637568L, 0x418L);
            case 99:
                return moveStringLiteralDfa1(0x8000000L, 0x200L);
            case 100:
                return moveStringLiteralDfa1(70368744177664L, 0x20L);
            case 101:
                return moveStringLiteralDfa1(1125899906842624L, 0x1L);
            case 102:
                return moveStringLiteralDfa1(0x8000000000000000L, 0x0L);
            case 103:
                return moveStringLiteralDfa1(3535325707490033664L, 0x0L);
            case 104:
                return moveStringLiteralDfa1(36028797019488256L, 0x100L);
            case 105:
                // Kind 62 is a whole keyword of one character, but state 19 may still turn it into
                // a longer word.
                return startNfaWithStates(0, 62, 19);
            case 108:
                return moveStringLiteralDfa1(141906793201664L, 0x4L);
            case 109:
                return moveStringLiteralDfa1(144115196758097920L, 0x0L);
            case 110:
                return moveStringLiteralDfa1(0x30000L, 0x0L);
            case 112:
                return moveStringLiteralDfa1(8796361457664L, 0x2L);
            case 114:
                return moveStringLiteralDfa1(563776734625792L, 0x0L);
            case 115:
                return moveStringLiteralDfa1(873698327709876224L, 0x800L);
            case 116:
                return moveStringLiteralDfa1(137442099200L, 0xc0L);
            case 117:
                return moveStringLiteralDfa1(0x100000000L, 0x0L);
            case 119:
                return moveStringLiteralDfa1(18295873486454784L, 0x0L);
            case 120:
                return startNfaWithStates(0, 34, 19);
            case 121:
                return startNfaWithStates(0, 35, 19);
            case 123:
                return stopAtPos(0, 77);
            case 125:
                return stopAtPos(0, 78);
            default :
                return moveNfa(10, 0);
        }
    }
    /**
     * Reads the second character and narrows the candidates through moveStringLiteralDfa2. If
     * input ends, the one character read is settled by stopStringLiteralDfa at offset 0, and 1 is
     * returned as the count read.
     */
    private static final int moveStringLiteralDfa1(long active0, long active1)
    {
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(0, active0, active1);
            return 1;
        }
        switch(curChar)
        {
            case 97:
                return moveStringLiteralDfa2(active0, 3495358463104745472L, active1, 0x4L);
            case 99:
                return moveStringLiteralDfa2(active0, 0x100000000000L, active1, 0x0L);
            case 101:
                return moveStringLiteralDfa2(active0, 18372023276797952L, active1, 0x120L);
            case 103:
                return moveStringLiteralDfa2(active0, 35184372088832L, active1, 0x0L);
            case 104:
                return moveStringLiteralDfa2(active0, 0x0L, active1, 0x80L);
            case 105:
                return moveStringLiteralDfa2(active0, -8788765326691794944L, active1, 0x0L);
            case 108:
                return moveStringLiteralDfa2(active0, 0x0L, active1, 0x402L);
            case 110:
                return moveStringLiteralDfa2(active0, 1125904201809920L, active1, 0x0L);
            case 111:
                return moveStringLiteralDfa2(active0, 576460821702377472L, active1, 0x200L);
            case 112:
                return moveStringLiteralDfa2(active0, 9007199254740992L, active1, 0x0L);
            case 114:
                return moveStringLiteralDfa2(active0, 4503599660924928L, active1, 0x0L);
            case 116:
                return moveStringLiteralDfa2(active0, 0x0L, active1, 0x800L);
            case 117:
                return moveStringLiteralDfa2(active0, 72198331526283264L, active1, 0x58L);
            case 120:
                return moveStringLiteralDfa2(active0, 0x0L, active1, 0x1L);
            case 121:
                return moveStringLiteralDfa2(active0, 0x2000000000L, active1, 0x0L);
            default :
                break;
        }
        // The character continues no keyword, so the NFA takes over at offset 1 with the kinds
        // that fitted offset 0.
        return startNfa(0, active0, active1);
    }
    /**
     * Each step from here first intersects the kinds that allow the character just read with the
     * kinds that survived the previous step. Worked: "m" leaves kinds 15, 23, 24, 26, 33 and 57,
     * and a following "a" keeps only 15 and 26. An empty result means the character at offset 1
     * fits no candidate, so the NFA takes over there with the old sets.
     */
    private static final int moveStringLiteralDfa2(long old0, long active0, long old1, long active1)
    {
        // The assignments narrow active0 and active1 in place, while old0 and old1 keep the
        // previous sets for the fallback.
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(0, old0, old1);
        // If input ends here, offset 1 is settled with the narrowed sets and 2 characters are
        // reported as read.
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(1, active0, active1);
            return 2;
        }
        switch(curChar)
        {
            case 97:
                return moveStringLiteralDfa3(active0, 281474976710656L, active1, 0x502L);
            case 99:
                return moveStringLiteralDfa3(active0, 160606023843840L, active1, 0x0L);
            case 100:
                return moveStringLiteralDfa3(active0, 537133056L, active1, 0x0L);
            case 101:
                return moveStringLiteralDfa3(active0, 1125900175278080L, active1, 0x0L);
            case 102:
                // Character 102 completes gif (kind 22, bit 0x400000) only if that kind survived
                // the first two characters. Otherwise it only carries the longer candidates
                // forward.
                if ((active0 & 0x400000L) != 0L)
                    return startNfaWithStates(2, 22, 19);
                return moveStringLiteralDfa3(active0, 71468255805440L, active1, 0x0L);
            case 103:
                return moveStringLiteralDfa3(active0, 0x8000000000L, active1, 0x0L);
            case 104:
                return moveStringLiteralDfa3(active0, 0x20000000000000L, active1, 0x0L);
            case 105:
                return moveStringLiteralDfa3(active0, 1170971091783909376L, active1, 0x98L);
            case 108:
                return moveStringLiteralDfa3(active0, 13194139533312L, active1, 0x0L);
            case 109:
                return moveStringLiteralDfa3(active0, 2305843009247444992L, active1, 0x200L);
            case 110:
                if ((active0 & 0x100000000000000L) != 0L)
                    return startNfaWithStates(2, 56, 19);
                return moveStringLiteralDfa3(active0, 324822123191205888L, active1, 0x24L);
            case 111:
                return moveStringLiteralDfa3(active0, 0x10000000000000L, active1, 0x0L);
            case 112:
                // Bit 0x8000 is kind 15, map, which ends at offset 2.
                if ((active0 & 0x8000L) != 0L)
                    return startNfaWithStates(2, 15, 19);
                return moveStringLiteralDfa3(active0, 0x2000000000L, active1, 0x1L);
            case 114:
                if ((active0 & 0x8000000000000L) != 0L)
                    return startNfaWithStates(2, 51, 19);
                return moveStringLiteralDfa3(active0, -9223372033630404608L, active1, 0x840L);
            case 115:
                return moveStringLiteralDfa3(active0, 144115462953762816L, active1, 0x0L);
            case 117:
                return moveStringLiteralDfa3(active0, 576460752437641216L, active1, 0x0L);
            case 118:
                return moveStringLiteralDfa3(active0, 0x800000L, active1, 0x0L);
            default :
                break;
        }
        return startNfa(1, active0, active1);
    }
    /**
     * Reads offset 3. Some cases record a match and keep going, because a longer keyword shares
     * the prefix.
     */
    private static final int moveStringLiteralDfa3(long old0, long active0, long old1, long active1)
    {
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(1, old0, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(2, active0, active1);
            return 3;
        }
        switch(curChar)
        {
            case 97:
                return moveStringLiteralDfa4(active0, 0x1000000000L, active1, 0x0L);
            case 99:
                return moveStringLiteralDfa4(active0, 0x10000000L, active1, 0x0L);
            case 100:
                if ((active0 & 0x80000000000000L) != 0L)
                    return startNfaWithStates(3, 55, 19);
                else if ((active1 & 0x4L) != 0L)
                    return startNfaWithStates(3, 66, 19);
                return moveStringLiteralDfa4(active0, 0x0L, active1, 0x500L);
            case 101:
                // name (kind 16) is only recorded, since name2 may follow. Kinds 23, 37 and 61
                // have no longer rival and finish here.
                if ((active0 & 0x10000L) != 0L)
                {
                    matchedKind = 16;
                    matchedPos = 3;
                }
                else if ((active0 & 0x800000L) != 0L)
                    return startNfaWithStates(3, 23, 19);
                else if ((active0 & 0x2000000000L) != 0L)
                    return startNfaWithStates(3, 37, 19);
                else if ((active0 & 0x2000000000000000L) != 0L)
                    return startNfaWithStates(3, 61, 19);
                return moveStringLiteralDfa4(active0, -9214294468788617216L, active1, 0x800L);
            case 103:
                return moveStringLiteralDfa4(active0, 306807724615139328L, active1, 0x0L);
            case 104:
                // mech (kind 33) is recorded while mechanic (kind 24) is still tried.
                if ((active0 & 0x200000000L) != 0L)
                {
                    matchedKind = 33;
                    matchedPos = 3;
                }
                return moveStringLiteralDfa4(active0, 549772591104L, active1, 0x0L);
            case 107:
                if ((active0 & 0x20000000000L) != 0L)
                    return startNfaWithStates(3, 41, 19);
                else if ((active0 & 0x800000000000L) != 0L)
                    return startNfaWithStates(3, 47, 19);
                // Character 107 that completes neither kind falls through to the NFA at offset 3
                // with the current sets.
                break;
            case 108:
                if ((active1 & 0x8L) != 0L)
                {
                    // buil (kind 67) is recorded, and building (kind 68) may still follow.
                    matchedKind = 67;
                    matchedPos = 3;
                }
                return moveStringLiteralDfa4(active0, 35184372088832L, active1, 0x11L);
            case 109:
                if ((active0 & 0x40000000L) != 0L)
                    return startNfaWithStates(3, 30, 19);
                else if ((active0 & 0x80000000L) != 0L)
                    return startNfaWithStates(3, 31, 19);
                break;
            case 110:
                if ((active0 & 0x1000000000000000L) != 0L)
                    return startNfaWithStates(3, 60, 19);
                else if ((active1 & 0x40L) != 0L)
                    return startNfaWithStates(3, 70, 19);
                return moveStringLiteralDfa4(active0, 576460752437641216L, active1, 0x80L);
            case 111:
                return moveStringLiteralDfa4(active0, 13194173087744L, active1, 0x0L);
            case 112:
                return moveStringLiteralDfa4(active0, 281474976710656L, active1, 0x200L);
            case 114:
                return moveStringLiteralDfa4(active0, 1125899909988352L, active1, 0x0L);
            case 115:
                return moveStringLiteralDfa4(active0, 144115188075855872L, active1, 0x20L);
            case 116:
                if ((active0 & 0x100000000L) != 0L)
                    return startNfaWithStates(3, 32, 19);
                else if ((active0 & 0x4000000000L) != 0L)
                    return startNfaWithStates(3, 38, 19);
                else if ((active0 & 0x10000000000L) != 0L)
                    return startNfaWithStates(3, 40, 19);
                return moveStringLiteralDfa4(active0, 0x40000L, active1, 0x2L);
            case 117:
                return moveStringLiteralDfa4(active0, 4521191813414912L, active1, 0x0L);
            case 121:
                if ((active0 & 0x20000000L) != 0L)
                    return startNfaWithStates(3, 29, 19);
                break;
            default :
                break;
        }
        return startNfa(2, active0, active1);
    }
    /**
     * Reads offset 4. Character 50 completes name2 only if kind 17 survived. Character 97 records
     * terra (kind 20) provisionally, because terrain is longer.
     */
    private static final int moveStringLiteralDfa4(long old0, long active0, long old1, long active1)
    {
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(2, old0, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(3, active0, active1);
            return 4;
        }
        switch(curChar)
        {
            case 50:
                if ((active0 & 0x20000L) != 0L)
                    return startNfaWithStates(4, 17, 19);
                break;
            case 97:
                // If the character after terra fits neither terrain nor a word, the NFA falls back
                // to this recorded kind 20.
                if ((active0 & 0x100000L) != 0L)
                {
                    matchedKind = 20;
                    matchedPos = 4;
                }
                return moveStringLiteralDfa5(active0, 0x1200000L, active1, 0x0L);
            case 98:
                return moveStringLiteralDfa5(active0, 0x8000000000000000L, active1, 0x0L);
            case 100:
                if ((active0 & 0x800000000000000L) != 0L)
                    return startNfaWithStates(4, 59, 19);
                return moveStringLiteralDfa5(active0, 0x0L, active1, 0x10L);
            case 101:
                if ((active0 & 0x10000000L) != 0L)
                    return startNfaWithStates(4, 28, 19);
                else if ((active0 & 0x2000000000000L) != 0L)
                    return startNfaWithStates(4, 49, 19);
                else if ((active1 & 0x400L) != 0L)
                    return startNfaWithStates(4, 74, 19);
                break;
            case 103:
                return moveStringLiteralDfa5(active0, 1125899906842624L, active1, 0x0L);
            case 104:
                if ((active0 & 0x40000L) != 0L)
                    return startNfaWithStates(4, 18, 19);
                return moveStringLiteralDfa5(active0, 18014398510006272L, active1, 0x0L);
            case 105:
                return moveStringLiteralDfa5(active0, 144150372447944704L, active1, 0x20L);
            case 107:
                if ((active1 & 0x80L) != 0L)
                    return startNfaWithStates(4, 71, 19);
                break;
            case 108:
                return moveStringLiteralDfa5(active0, 0x400000000000000L, active1, 0x200L);
            case 110:
                return moveStringLiteralDfa5(active0, 4578366418059264L, active1, 0x800L);
            case 111:
                return moveStringLiteralDfa5(active0, 0x1000000000000L, active1, 0x3L);
            case 113:
                return moveStringLiteralDfa5(active0, 0x0L, active1, 0x100L);
            case 114:
                if ((active0 & 0x2000000L) != 0L)
                    return startNfaWithStates(4, 25, 19);
                return moveStringLiteralDfa5(active0, 9024791440785408L, active1, 0x0L);
            case 116:
                if ((active0 & 0x8000000L) != 0L)
                    return startNfaWithStates(4, 27, 19);
                else if ((active0 & 0x8000000000L) != 0L)
                    return startNfaWithStates(4, 39, 19);
                else if ((active0 & 0x80000000000L) != 0L)
                    return startNfaWithStates(4, 43, 19);
                return moveStringLiteralDfa5(active0, 68719476736L, active1, 0x0L);
            case 117:
                return moveStringLiteralDfa5(active0, 67108864L, active1, 0x0L);
            default :
                break;
        }
        return startNfa(3, active0, active1);
    }
    /**
     * Reads offset 5 and completes six-character keywords such as ground (52), sphere (53) and
     * single (58) when their bits survived.
     */
    private static final int moveStringLiteralDfa5(long old0, long active0, long old1, long active1)
    {
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(3, old0, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(4, active0, active1);
            return 5;
        }
        switch(curChar)
        {
            case 97:
                return moveStringLiteralDfa6(active0, -9223354444668731392L, active1, 0x0L);
            case 99:
                return moveStringLiteralDfa6(active0, 0x400000000000L, active1, 0x0L);
            case 100:
                if ((active0 & 0x10000000000000L) != 0L)
                    return startNfaWithStates(5, 52, 19);
                break;
            case 101:
                if ((active0 & 0x20000000000000L) != 0L)
                    return startNfaWithStates(5, 53, 19);
                else if ((active0 & 0x400000000000000L) != 0L)
                    return startNfaWithStates(5, 58, 19);
                return moveStringLiteralDfa6(active0, 0x0L, active1, 0x200L);
            case 103:
                if ((active0 & 0x40000000000L) != 0L)
                    return startNfaWithStates(5, 42, 19);
                return moveStringLiteralDfa6(active0, 0x0L, active1, 0x800L);
            case 105:
                return moveStringLiteralDfa6(active0, 68721573888L, active1, 0x10L);
            case 108:
                return moveStringLiteralDfa6(active0, 144115188075855872L, active1, 0x0L);
            case 110:
                if ((active0 & 0x1000000000000L) != 0L)
                    return startNfaWithStates(5, 48, 19);
                return moveStringLiteralDfa6(active0, 0x1000000L, active1, 0x0L);
            case 111:
                return moveStringLiteralDfa6(active0, 0x0L, active1, 0x2L);
            case 115:
                return moveStringLiteralDfa6(active0, 0x0L, active1, 0x1L);
            case 116:
                if ((active0 & 0x80000L) != 0L)
                    return startNfaWithStates(5, 19, 19);
                else if ((active0 & 0x40000000000000L) != 0L)
                    return startNfaWithStates(5, 54, 19);
                return moveStringLiteralDfa6(active0, 35184372088832L, active1, 0x20L);
            case 117:
                return moveStringLiteralDfa6(active0, 0x0L, active1, 0x100L);
            case 118:
                return moveStringLiteralDfa6(active0, 0x4000000L, active1, 0x0L);
            case 121:
                if ((active0 & 0x4000000000000L) != 0L)
                    return startNfaWithStates(5, 50, 19);
                break;
            default :
                break;
        }
        return startNfa(4, active0, active1);
    }
    /**
     * Reads offset 6 and completes seven-character keywords such as terrain (21), platoon (65),
     * missile (57) and defence (46).
     */
    private static final int moveStringLiteralDfa6(long old0, long active0, long old1, long active1)
    {
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(4, old0, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(5, active0, active1);
            return 6;
        }
        switch(curChar)
        {
            case 97:
                return moveStringLiteralDfa7(active0, 0x0L, active1, 0x100L);
            case 99:
                return moveStringLiteralDfa7(active0, 17592186044416L, active1, 0x0L);
            case 101:
                if ((active0 & 0x400000000000L) != 0L)
                    return startNfaWithStates(6, 46, 19);
                else if ((active0 & 0x200000000000000L) != 0L)
                    return startNfaWithStates(6, 57, 19);
                return moveStringLiteralDfa7(active0, 0x4000000L, active1, 0x0L);
            case 105:
                return moveStringLiteralDfa7(active0, 0x1000000L, active1, 0x1L);
            case 108:
                return moveStringLiteralDfa7(active0, 0x8000000000000000L, active1, 0x0L);
            case 110:
                if ((active0 & 0x200000L) != 0L)
                    return startNfaWithStates(6, 21, 19);
                else if ((active1 & 0x2L) != 0L)
                    return startNfaWithStates(6, 65, 19);
                return moveStringLiteralDfa7(active0, 0x0L, active1, 0x10L);
            case 111:
                return moveStringLiteralDfa7(active0, 0x1000000000L, active1, 0x0L);
            case 116:
                return moveStringLiteralDfa7(active0, 0x0L, active1, 0xa00L);
            case 121:
                if ((active0 & 0x200000000000L) != 0L)
                    return startNfaWithStates(6, 45, 19);
                else if ((active1 & 0x20L) != 0L)
                    return startNfaWithStates(6, 69, 19);
                break;
            default :
                break;
        }
        return startNfa(5, active0, active1);
    }
    /**
     * Reads offset 7, where the eight-character keywords finish. Only the high-word kinds 64 and
     * 72 pass onward, so the low word becomes 0L.
     */
    private static final int moveStringLiteralDfa7(long old0, long active0, long old1, long active1)
    {
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(5, old0, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(6, active0, active1);
            return 7;
        }
        switch(curChar)
        {
            case 99:
                if ((active0 & 0x1000000L) != 0L)
                    return startNfaWithStates(7, 24, 19);
                break;
            case 101:
                if ((active1 & 0x200L) != 0L)
                    return startNfaWithStates(7, 73, 19);
                break;
            case 103:
                if ((active1 & 0x10L) != 0L)
                    return startNfaWithStates(7, 68, 19);
                break;
            case 104:
                if ((active1 & 0x800L) != 0L)
                    return startNfaWithStates(7, 75, 19);
                break;
            case 108:
                if ((active0 & 0x8000000000000000L) != 0L)
                    return startNfaWithStates(7, 63, 19);
                break;
            case 110:
                if ((active0 & 0x1000000000L) != 0L)
                    return startNfaWithStates(7, 36, 19);
                break;
            case 111:
                return moveStringLiteralDfa8(active0, 0x0L, active1, 0x1L);
            case 114:
                if ((active0 & 0x4000000L) != 0L)
                    return startNfaWithStates(7, 26, 19);
                return moveStringLiteralDfa8(active0, 0x0L, active1, 0x100L);
            case 121:
                if ((active0 & 0x100000000000L) != 0L)
                    return startNfaWithStates(7, 44, 19);
                break;
            default :
                break;
        }
        return startNfa(6, active0, active1);
    }
    /**
     * From here the low word is always empty, so the fallbacks pass 0L for it. Character 110
     * completes explosion (kind 64), and character 116 keeps headquarter alive.
     */
    private static final int moveStringLiteralDfa8(long old0, long active0, long old1, long active1)
    {
        if (((active0 &= old0) | (active1 &= old1)) == 0L)
            return startNfa(6, old0, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(7, 0L, active1);
            return 8;
        }
        switch(curChar)
        {
            case 110:
                if ((active1 & 0x1L) != 0L)
                    return startNfaWithStates(8, 64, 19);
                break;
            case 116:
                return moveStringLiteralDfa9(active1, 0x100L);
            default :
                break;
        }
        return startNfa(7, 0L, active1);
    }
    /**
     * Only kind 72 can reach this step, so only the high word is tracked.
     */
    private static final int moveStringLiteralDfa9(long old1, long active1)
    {
        if ((active1 &= old1) == 0L)
            return startNfa(7, 0L, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(8, 0L, active1);
            return 9;
        }
        switch(curChar)
        {
            case 101:
                return moveStringLiteralDfa10(active1, 0x100L);
            default :
                break;
        }
        return startNfa(8, 0L, active1);
    }
    /**
     * Last step for headquarter: character 114 at offset 10 completes kind 72, and any other
     * character hands the text to the NFA.
     */
    private static final int moveStringLiteralDfa10(long old1, long active1)
    {
        if ((active1 &= old1) == 0L)
            return startNfa(8, 0L, old1);
        try { curChar = inputStream.readChar(); }
        catch(IOException e) {
            stopStringLiteralDfa(9, 0L, active1);
            return 10;
        }
        switch(curChar)
        {
            case 114:
                if ((active1 & 0x100L) != 0L)
                    return startNfaWithStates(10, 72, 19);
                break;
            default :
                break;
        }
        return startNfa(9, 0L, active1);
    }
    /**
     * Adds state to the list for the next character unless it is already there this round. The
     * stamp gives the check without clearing stateSet between characters.
     */
    private static final void addState(int state)
    {
        if (stateRounds[state] != round)
        {
            stateSet[newStateCount++] = state;
            stateRounds[state] = round;
        }
    }
    /**
     * Appends nextStates[lowState] through nextStates[highState] inclusive, without the
     * stateRounds check or stamp, so these entries are not deduplicated. The do-while runs at
     * least once, so equal bounds add one state.
     */
    private static final void appendStateRange(int lowState, int highState)
    {
        int i = lowState;
        do stateSet[newStateCount++] = nextStates[i];
        	while (i++ != highState);
    }
    /**
     * Two addState calls, each still deduplicated.
     */
    private static final void addTwoStates(int first, int second)
    {
        addState(first);
        addState(second);
    }
    /**
     * Deduplicating form of appendStateRange over the same inclusive slice of nextStates.
     */
    private static final void addStateRange(int lowState, int highState)
    {
        int i = lowState;
        do addState(nextStates[i]);
        	while (i++ != highState);
    }
    /**
     * Adds the two states stored at nextStates[i] and nextStates[i + 1].
     */
    private static final void addStatePair(int i)
    {
        addState(nextStates[i]);
        addState(nextStates[i + 1]);
    }
    // runs the NFA from startState and returns the position after the last character read
    private static final int moveNfa(int startState, int curPos)
    {
        // Start of the half of stateSet that holds the states for curChar: either 0 or 57.
        int startsAt = 0;
        // States for the next character are written from slot 57, the other half.
        newStateCount = 57;
        // i counts down over the current states. At the start there is one state, in slot 0.
        int i = 1;
        stateSet[0] = startState;
        // Smallest kind accepted at this character. Each accepting state lowers it only if its own
        // kind is smaller, so between matches of equal length the smaller kind number wins.
        int kind = 0x7fffffff;
        do
        {
        	// round is incremented before each character, so stamps from earlier characters no
        	// longer match. At Integer.MAX_VALUE the stamps are reset instead of letting round
        	// wrap to a value some state may still hold.
        	if (++round == Integer.MAX_VALUE)
        		reInitRounds();
            // Three ways to test a character against a state. Codes below 64 use a bit of one
            // long, codes below 128 use the same layout offset by 64, and higher codes go through
            // canMove's class tables.
            if (curChar < 64)
            {
                // l has bit curChar set. A state's 64-bit mask and l share a bit exactly when that
                // state accepts this character.
                long l = 1L << curChar;
                do
                {
                    // Pops the current states one at a time, while transitions push into the other
                    // half.
                    switch(stateSet[--i])
                    {
                        case 0:
                            if (curChar == 48)
                                stateSet[newStateCount++] = 1;
                            break;

                        case 2:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 9)
                                    kind = 9;
                                addTwoStates(2, 3);
                            }
                            break;

                        case 4:
                            if (curChar == 46)
                                addState(5);
                            break;

                        case 5:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 12)
                                    kind = 12;
                                // Adds states 5, 6 and 9 (nextStates[19..21]). State 5 loops on
                                // further characters of its mask, 6 leads on to 7 and 8, and 9 can
                                // end the token with kind 12.
                                addStateRange(19, 21); 
                            }
                            break;

                        case 7:
                            if ((0x280000000000L & l) != 0L)
                                addState(8);
                            break;

                        case 8:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 12)
                                    kind = 12;
                                addTwoStates(8, 9);
                            }
                            break;

                        case 10:
                            // The start state. The three tests below are independent, so one
                            // character may open several paths at once, each lowering kind if it
                            // accepts straight away.
                            if ((~0x5ffffffffL & l) != 0L)
                            {
                                if (kind > 76)
                                    kind = 76;
                                addState(19);
                            } else if (curChar == 34)
                                addStateRange(0, 2);
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 9)
                                    kind = 9;
                                // Opens every path that starts with a character of this mask.
                                // nextStates[3..11] are states 40, 3, 42, 43, 48, 49, 52, 53 and
                                // 9, and kind 9 is accepted at once.
                                addStateRange(3, 11);
                            } else if ((0x280000000000L & l) != 0L)
                                addStateRange(12, 15);
                            else if (curChar == 47)
                                appendStateRange(16, 18);
                            else if (curChar == 46)
                                addState(5);
                            if (curChar == 48)
                                stateSet[newStateCount++] = 1;
                            break;

                        case 11:
                            if ((~0x400002400L & l) != 0L)
                                addStateRange(0, 2);
                            break;

                        case 13:
                            if ((0x8400000000L & l) != 0L)
                                addStateRange(0, 2);
                            break;

                        case 14:
                            // State 14 is entered with 11 and 12 (nextStates[0..2]) after
                            // character 34 in state 10. A second character 34 then accepts kind
                            // 14, while state 11 re-adds all three for other characters.
                            if (curChar == 34 && kind > 14)
                                kind = 14;
                            break;

                        case 15:
                            if ((71776119061217280L & l) != 0L)
                                addStateRange(22, 25);
                            break;

                        case 16:
                            if ((71776119061217280L & l) != 0L)
                                addStateRange(0, 2);
                            break;

                        case 17:
                            if ((4222124650659840L & l) != 0L)
                                stateSet[newStateCount++] = 18;
                            break;

                        case 18:
                            if ((71776119061217280L & l) != 0L)
                                addState(16);
                            break;

                        case 19:
                            // Keeps extending word kind 76 for each character its mask accepts,
                            // re-adding itself.
                            if ((~0x5ffffffffL & l) != 0L)
                            {
                                if (kind > 76)
                                    kind = 76;
                                addState(19);
                            }
                            break;

                        case 20:
                            if (curChar == 47)
                                appendStateRange(16, 18);
                            break;

                        case 21:
                            // A second character 47 enters states 22, 23 and 25
                            // (nextStates[26..28]). State 22 loops on each character its mask
                            // allows, and kind 6 is accepted by state 23, or by state 25 followed
                            // by state 24.
                            if (curChar == 47)
                                addStateRange(26, 28);
                            break;

                        case 22:
                            if ((0xffffffffffffdbffL & l) != 0L)
                                addStateRange(26, 28);
                            break;

                        case 23:
                            if ((9216L & l) != 0L && kind > 6)
                                kind = 6;
                            break;

                        case 24:
                            if (curChar == 10 && kind > 6)
                                kind = 6;
                            break;

                        case 25:
                            if (curChar == 13)
                                stateSet[newStateCount++] = 24;
                            break;

                        case 26:
                            if (curChar == 42)
                                addTwoStates(27, 28);
                            break;

                        case 27:
                            if ((~0x40000000000L & l) != 0L)
                                addTwoStates(27, 28);
                            break;

                        case 28:
                            // Character 42 adds states 28, 29 and 31. State 31 then accepts kind 7
                            // on character 47, while states 29 and 30 keep the path open for other
                            // characters.
                            if (curChar == 42)
                                addStateRange(29, 31);
                            break;

                        case 29:
                            if ((~0x840000000000L & l) != 0L)
                                addTwoStates(30, 28);
                            break;

                        case 30:
                            if ((~0x40000000000L & l) != 0L)
                                addTwoStates(30, 28);
                            break;

                        case 31:
                            if (curChar == 47 && kind > 7)
                                kind = 7;
                            break;

                        case 32:
                            // After character 47 in state 10, a character 42 takes state 32 to 26
                            // and state 33 to 34 and 35. These are the starts of the kind 7 and
                            // kind 8 paths.
                            if (curChar == 42)
                                stateSet[newStateCount++] = 26;
                            break;

                        case 33:
                            if (curChar == 42)
                                addTwoStates(34, 35);
                            break;

                        case 34:
                            if ((~0x40000000000L & l) != 0L)
                                addTwoStates(34, 35);
                            break;

                        case 35:
                            // Same shape as state 28 but for kind 8: character 42 adds states 35,
                            // 36 and 38, and state 38 accepts on character 47.
                            if (curChar == 42)
                                addStateRange(32, 34);
                            break;

                        case 36:
                            if ((~0x840000000000L & l) != 0L)
                                addTwoStates(37, 35);
                            break;

                        case 37:
                            if ((~0x40000000000L & l) != 0L)
                                addTwoStates(37, 35);
                            break;

                        case 38:
                            if (curChar == 47 && kind > 8)
                                kind = 8;
                            break;

                        case 39:
                            if ((0x280000000000L & l) != 0L)
                                addStateRange(12, 15);
                            break;

                        case 40:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 9)
                                    kind = 9;
                                addTwoStates(40, 3);
                            }
                            break;
                            
                        case 41:
                            // Adds nextStates[35..41], which are states 42, 43, 48, 49, 52, 53 and
                            // 9.
                            if ((287948901175001088L & l) != 0L)
                                addStateRange(35, 41);
                            break;
                            
                        case 42:
                            if ((287948901175001088L & l) != 0L)
                                addTwoStates(42, 43);
                            break;

                        case 43:
                            if (curChar == 46)
                            {
                                if (kind > 12)
                                    kind = 12;
                                // nextStates[42..44] are states 44, 45 and 9. State 44 repeats
                                // this step on each further character of its mask.
                                addStateRange(42, 44);
                            }
                            break;

                        case 44:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 12)
                                    kind = 12;
                                addStateRange(42, 44);
                            }
                            break;

                        case 46:
                            if ((0x280000000000L & l) != 0L)
                                addState(47);
                            break;

                        case 47:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 12)
                                    kind = 12;
                                addTwoStates(47, 9);
                            }
                            break;

                        case 48:
                            if ((287948901175001088L & l) != 0L)
                                addTwoStates(48, 49);
                            break;

                        case 50:
                            if ((0x280000000000L & l) != 0L)
                                addState(51);
                            break;

                        case 51:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 12)
                                    kind = 12;
                                addTwoStates(51, 9);
                            }
                            break;

                        case 52:
                            if ((287948901175001088L & l) != 0L)
                                addStateRange(45, 47);
                            break;

                        case 54:
                            if ((0x280000000000L & l) != 0L)
                                addState(55);
                            break;

                        case 55:
                            if ((287948901175001088L & l) != 0L)
                                addTwoStates(55, 9);
                            break;

                        case 56:
                            if ((287948901175001088L & l) != 0L)
                            {
                                if (kind > 9)
                                    kind = 9;
                                addStateRange(3, 11);
                            }
                            break;

                        default:
                            break;
                    }
                } while(i != startsAt);
            } else if (curChar < 128)
            {
                // Codes 64 to 127 use bit curChar - 64, because curChar & 63 drops the 64.
                long l = 1L << (curChar & 63);
                do
                {
                    switch(stateSet[--i])
                    {
                        case 1:
                            if ((0x100000001000000L & l) != 0L)
                                addState(2);
                            break;

                        case 2:
                            if ((0x7e0000007eL & l) != 0L)
                            {
                                if (kind > 9)
                                    kind = 9;
                                addTwoStates(2, 3);
                            }
                            break;

                        case 3:
                            if ((0x100000001000L & l) != 0L && kind > 9)
                                kind = 9;
                            break;

                        case 6:
                            if ((0x2000000020L & l) != 0L)
                                appendStateRange(48, 49);
                            break;

                        case 9:
                            if ((0x5000000050L & l) != 0L && kind > 12)
                                kind = 12;
                            break;

                        case 10:
                        // States 10 and 19 share the word test in this range.
                        case 19:
                            if ((0x57ffffffffffffffL & l) != 0L)
                            {
                                if (kind > 76)
                                    kind = 76;
                                addState(19);
                            }
                            break;

                        case 11:
                            if ((~0x10000000L & l) != 0L)
                                addStateRange(0, 2);
                            break;

                        case 12:
                            if (curChar == 92)
                                appendStateRange(50, 52);
                            break;

                        case 13:
                            if ((0x14404410000000L & l) != 0L)
                                addStateRange(0, 2);
                            break;

                        case 22:
                            // Unconditional, because for codes 64 to 127 these states accept any
                            // character.
                            appendStateRange(26, 28);
                            break;

                        case 27:
                            addTwoStates(27, 28);
                            break;

                        case 29:
                        case 30:
                            addTwoStates(30, 28);
                            break;

                        case 34:
                            addTwoStates(34, 35);
                            break;

                        case 36:
                        case 37:
                            addTwoStates(37, 35);
                            break;

                        case 45:
                            if ((0x2000000020L & l) != 0L)
                                appendStateRange(53, 54);
                            break;

                        case 49:
                            if ((0x2000000020L & l) != 0L)
                                appendStateRange(55, 56);
                            break;

                        case 53:
                            if ((0x2000000020L & l) != 0L)
                                appendStateRange(57, 58);
                            break;

                        default:
                            break;
                    }
                } while(i != startsAt);
            } else
            {
                // Above 127 the code is split into its high byte and low byte for canMove.
                int hiByte = curChar >> 8;
                // hiByte is at most 255, so highWord is 0 to 3, one of the four longs in
                // charClassMaskHigh.
                int highWord = hiByte >> 6;
                long highBit = 1L << (hiByte & 63);
                // lowWord is likewise 0 to 3 for charClassMaskLow. Worked: code 233 gives lowWord
                // 3 and lowBit 1L << 41.
                int lowWord = (curChar & 255) >> 6;
                long lowBit = 1L << (curChar & 63);
                do
                {
                    switch(stateSet[--i])
                    {
                        case 11:
                            if (canMove(hiByte, highWord, lowWord, highBit, lowBit))
                                appendStateRange(0, 2);
                            break;

                        case 22:
                            if (canMove(hiByte, highWord, lowWord, highBit, lowBit))
                                appendStateRange(26, 28);
                            break;

                        case 27:
                            if (canMove(hiByte, highWord, lowWord, highBit, lowBit))
                                addTwoStates(27, 28);
                            break;

                        case 29:
                        case 30:
                            if (canMove(hiByte, highWord, lowWord, highBit, lowBit))
                                addTwoStates(30, 28);
                            break;

                        case 34:
                            if (canMove(hiByte, highWord, lowWord, highBit, lowBit))
                                addTwoStates(34, 35);
                            break;

                        case 36:
                        case 37:
                            if (canMove(hiByte, highWord, lowWord, highBit, lowBit))
                                addTwoStates(37, 35);
                            break;
                            
                        default:
                        	break;
                    }
                } while(i != startsAt);
            }
            // Some state accepted curChar, so the match now ends at curPos. Later characters can
            // only lengthen it.
            if (kind != 0x7fffffff)
            {
                matchedKind = kind;
                matchedPos = curPos;
                kind = 0x7fffffff;
            }
            // Swap halves: i marks the end of what was just written, newStateCount rewinds to the
            // half just consumed, and startsAt moves to the half just filled. Worked: if the first
            // character adds two states, newStateCount 59 gives i 59, newStateCount 0 and startsAt
            // 57.
            curPos++;
            i = newStateCount;
            newStateCount = startsAt;
            startsAt = 57 - startsAt;
            // No state was added, so no path can go further. curPos is then the number of
            // characters read since the token began.
            if (i == startsAt)
                return curPos;
            try
            {
                curChar = inputStream.readChar();
            }
            catch(IOException e)
            {
                // At end of input the count so far is returned, and any match already recorded
                // stands.
                return curPos;
            }
        } while(true);
    }
    /**
     * For a high byte of 0, the low byte picks the bit in charClassMaskLow. For any other high
     * byte only charClassMaskHigh is checked, so every character with the same high byte gets the
     * same answer. Worked: code 256 has high byte 1, giving word 0 and bit 1, and word 0 of
     * charClassMaskHigh has that bit set.
     */
    private static final boolean canMove(int hiByte, int highWord, int lowWord, long highBit, long lowBit)
    {
        switch(hiByte)
        {
            case 0:
                return (charClassMaskLow[lowWord] & lowBit) != 0L;
        }
        if ((charClassMaskHigh[highWord] & highBit) != 0L)
            return true;
        else
            return false;
    }

    /**
     * Binds the shared static stream. A second construction throws TokenMgrError with code 1,
     * because inputStream is no longer null, so reInit is the way to change streams.
     */
    public TokenManager(CharStreamBuffer stream)
    {
        if (inputStream != null)
        {
            throw new TokenMgrError("ERROR: Second call to constructor of static lexer. You must use ReInit() to initialize the static variables.", 1);
        } else
        {
            // The round stamps are not reset here. stateRounds and round both start at 0, and
            // moveNfa bumps round to 1 before its first check.
            inputStream = stream;
            return;
        }
    }

    public TokenManager(CharStreamBuffer stream, int lexState)
    {
        // The stream is bound before setLexState checks the state.
        this(stream);
        setLexState(lexState);
    }

    /**
     * Makes the lexer read stream from the default state. reInitRounds clears the stamps so that
     * none left from the previous stream matches a new round.
     */
    public static void reInit(CharStreamBuffer stream)
    {
        newStateCount = 0;
        matchedPos = 0;
        lexState = defaultLexState;
        inputStream = stream;
        reInitRounds();
    }

    private static final void reInitRounds()
    {
        // Every stamp becomes Integer.MIN_VALUE and round is one above it. Because moveNfa
        // increments round before use, no stamp equals the current round until addState sets it.
        round = Integer.MIN_VALUE + 1;
        for (int i = 57; i-- > 0;)
            stateRounds[i] = Integer.MIN_VALUE;
        
    }

    public static void reInit(CharStreamBuffer stream, int lexState)
    {
        reInit(stream);
        setLexState(lexState);
    }

    public static void setLexState(int lexState)
    {
        // Only 0 passes, the single index of lexStateNames. Any other value throws TokenMgrError
        // with code 2 and lexState keeps its old value.
        if (lexState >= 1 || lexState < 0)
        {
            throw new TokenMgrError("Error: Ignoring invalid lexical state : " + lexState + ". State unchanged.", 2);
        } else
        {
            TokenManager.lexState = lexState;
            return;
        }
    }

    /**
     * Builds the token for matchedKind. Its text is the fixed literal from literalImages when there
     * is one, and the matched input otherwise, as for kinds 1 to 14 and 76.
     */
    protected static Token matchedToken()
    {
    	Token token = Token.create(matchedKind);
        token.kind = matchedKind;
        // Indexed by kind, so matchedKind must be a valid kind here. For end of input, kind 0, the
        // text is the empty literal.
        String tokenImage = literalImages[matchedKind];
        token.text = ((tokenImage == null) ? inputStream.getImage() : tokenImage);
        // The token's span comes from the begin position and the current position that inputStream
        // reports.
        token.beginLine = inputStream.getBeginLine();
        token.beginColumn = inputStream.getBeginColumn();
        token.endLine = inputStream.getLine();
        token.endColumn = inputStream.getColumn();
        return token;
    }

    /**
     * Returns the next token after skipping blank characters. Kinds 6, 7 and 8 are linked into a
     * chain and scanning continues. Kinds in returnedTokens are returned with the latest chained token
     * as specialToken. Any other matched kind is dropped and scanning continues. End of input returns
     * kind 0.
     */
    public static Token getNextToken()
    {
    	// Holds the latest chained token across loop passes until a returned token or the
    	// end-of-input token carries it.
    	Token specialToken = null;
        do
        {
            do
            {
                try
                {
                    curChar = inputStream.peekChar();
                }
                catch(IOException e)
                {
                    // Kind 0 marks end of input; tokens chained before it become its specialToken.
                    matchedKind = EOF;
                    Token matchedToken = matchedToken();
                    matchedToken.specialToken = specialToken;
                    return matchedToken;
                }
                // If the stream throws while blanks are being skipped, the exception is dropped
                // and the loop starts over from the read above.
                try
                {
                    inputStream.backup(0);
                    // The curChar <= ' ' guard matters because a long shift uses only the low six
                    // bits of its count. Character 74 would shift to bit 10, which the mask sets,
                    // and would be skipped.
                    for (; curChar <= ' ' && (0x100003600L & 1L << curChar) != 0L;)
                        curChar = inputStream.peekChar();
                    	
                    break;
                }
                catch(IOException e1) {}
            } while(true);
            // Clears the previous token's match. moveStringLiteralDfa0 starts from the character
            // already in curChar.
            matchedKind = 0x7fffffff;
            matchedPos = 0;
            int curPos = moveStringLiteralDfa0();
            if (matchedKind != 0x7fffffff) 
            {
                // curPos characters were read, but the token is matchedPos + 1 long, so the
                // surplus goes back. Worked: for name followed by a space, matchedPos is 3 and
                // curPos is 5, so 1 character is backed up.
                if (matchedPos + 1 < curPos)
                    inputStream.backup(curPos - matchedPos - 1);
                // Kinds in returnedTokens are handed to the caller.
                if ((returnedTokens[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L)
                {
                    Token matchedToken = matchedToken();
                    matchedToken.specialToken = specialToken;
                    return matchedToken;
                }
                // For kinds 6, 7 and 8, each new token points back to the previous one through
                // specialToken and the previous one points forward through next. specialToken always
                // holds the latest.
                if ((specialTokens[matchedKind >> 6] & 1L << (matchedKind & 63)) != 0L)
                {
                	Token matchedToken = matchedToken();
                    if (specialToken == null)
                    {
                        specialToken = matchedToken;
                    } else
                    {
                        matchedToken.specialToken = specialToken;
                        specialToken.next = matchedToken;
                        specialToken = matchedToken;
                    }
                }
            } else 
            {
                // No pattern matched. The error reports the stream's current position and, unless
                // at most one character was read, the text consumed so far.
                int error_line = inputStream.getLine();
                int error_column = inputStream.getColumn();
                String error_after = null;
                boolean EOFSeen = false;
                // Probes one character ahead to learn whether input has ended, then steps back
                // over the probe.
                try
                {
                    inputStream.readChar();
                    inputStream.backup(1);
                }
                catch(IOException e1)
                {
                    EOFSeen = true;
                    error_after = curPos <= 1 ? "" : inputStream.getImage();
                    // At end of input the reported position moves past curChar: to column 0 of the
                    // next line after a line break, otherwise one column on.
                    if (curChar == '\n' || curChar == '\r')
                    {
                        error_line ++;
                        error_column = 0;
                    } else
                    {
                        error_column ++;
                    }
                }
                if (!EOFSeen)
                {
                    inputStream.backup(1);
                    error_after = curPos <= 1 ? "" : inputStream.getImage();
                }
                // Thrown instead of a token, so the caller receives nothing for this input.
                throw new TokenMgrError(EOFSeen, lexState, error_line, error_column, error_after, curChar, 0);
            }
        } while(true);


    }


}
