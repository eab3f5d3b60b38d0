/**
 * Stores definitions for a single GIF frame
 */
public class FrameHeader {
	int width;
	int height;
	/**
	 * The image descriptor's packed byte. localColorTable stays null when bit 0x80 is clear.
	 */
	int flags;
	byte[] localColorTable;
	int lzwMinCodeSize;

	public FrameHeader() {}
}
