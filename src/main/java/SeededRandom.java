import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Linear congruential generator
 */
public class SeededRandom {

	/* xn = (multiplier * x(n-1) + increment) % modulus; */
	int state, multiplier, increment, modulus, shift;

	/**
	 * default parameters
	 */
	public SeededRandom () {
	    state = 12;
	    multiplier = 277;
	    increment = 113;
	    modulus = 65536;
	    shift = 8;
	}
	
	/**
	 * parameters from seed, slope and offset
	 */
	public SeededRandom (int seed, int slope, int offset) {
	    state = seed;
	    // With a modulus of 2^16, a multiplier of 5 mod 8 and an odd increment give the full
	    // period of 65536. Slope 34 and offset 56 reproduce the defaults 277 and 113.
	    multiplier = slope * 8 + 5;
	    increment = 2 * offset + 1;
	    modulus = 65536;
	    shift = 8;
	}
	
	/**
	 * parameters from the MD5 digest of a key string
	 */
	public SeededRandom (String keyString) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
		    char[] chars = keyString.toCharArray();
		    for (int i = 0; i < chars.length; i++) {
		        // Only the low 7 bits of each char reach the digest, so chars that differ only
		        // above bit 6 produce the same parameters.
		        md.update((byte)(chars[i] & 127)); // MD5 only with ASCII
		    }
			byte[] digest = md.digest();
		    // Digest bytes are signed (-128..127), so these parameters can be negative.
		    state = digest[0];
		    multiplier = 8 * digest[1] + 5;
		    increment = 2 * digest[2] + 1;
		} catch (NoSuchAlgorithmException e) {
			state = 12; // environment broken, use defaults
		    multiplier = 277;
		    increment = 113;
			e.printStackTrace();
		}
	    modulus = 65536;
	    shift = 8;
	}
	
	/**
	 * advance and return the state
	 */
	public int next () {
	    state = (multiplier * state + increment) % modulus;
	    return state;
	}
	
	/**
	 * return xord 7 bits
	 */
	public int encodeByte (int b) {
		// XORs bits 8-14 of the next state into the low 7 bits of b. Higher bits of b pass through
		// unchanged. Two generators built from the same parameters undo each other's output.
		return b ^ (next() >> shift & 127); // ASCII only!
	}


	/**
	 * return xord character stream
	 */
	public String encode (String plain) {
		StringBuffer encoded = new StringBuffer();
		for (int i = 0; i < plain.length(); i++) {
			// Each character advances the state once, so the result depends on character position
			// and on earlier calls.
			encoded.append((char)encodeByte(plain.charAt(i)));
		}
		return encoded.toString();
	}

}
