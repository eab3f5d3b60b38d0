/*
 * Parses a GIF stream into screen-descriptor fields, per-frame headers and raw image sub-blocks,
 * and can rebuild any one frame as a standalone GIF. readStream reads the header and optional
 * global color table, then walks blocks until ';' or end of stream, appending image data to
 * frameData and headers to frames. writeFrame takes the same index from both lists, so
 * initFrameData must run before reading and initFrames too for the indices to line up. Graphic
 * control values are shared fields, so the last extension read is written into every rebuilt
 * frame.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class GifDecoder extends HttpResponse {
	String signature;

	int width, height;
	int packedFields;
	int globalColorCount, backgroundIndex, pixelAspect;
	byte[] globalColorTable;

	int extensionLabel;
	int gcePackedFields, delayTime, transparentIndex;

	int imageLeft, imageTop, localColorCount, blockSize;
	FrameHeader currentFrame;

	/**
	 * Stays null until initFrames; readStream then skips storing headers.
	 */
	ArrayList frames = null;
	ArrayList frameData;

	void initFrames() {
		frames = new ArrayList();
	}

	void initFrameData() {
		frameData = new ArrayList();
	}

	void writeFrame(OutputStream stream, int frameNum) throws IOException {
		currentFrame = (FrameHeader) frames.get(frameNum);
		byte[] imageData = (byte[]) frameData.get(frameNum);

		stream.write('G');
		stream.write('I');
		stream.write('F');
		stream.write('8');
		stream.write('9');
		stream.write('a');

		stream.write(currentFrame.width & 0xff);
		// Little-endian 16-bit value: a width of 300 is written as 0x2C then 1.
		stream.write(currentFrame.width / 256);
		stream.write(currentFrame.height & 0xff);
		stream.write(currentFrame.height / 256);

		// With no global table in the source, or a local table in the frame, the frame's local
		// table is written as global. Its size bits fill both bits 0-2 and 4-6, so size 7 gives
		// 0xF7, and localColorTable must be non-null.
		boolean localTable = (packedFields & 0x80) == 0 || (currentFrame.flags & 0x80) != 0;
		if (localTable) {
			int gctBits = currentFrame.flags & 0x07;
			stream.write(0x80 | (gctBits << 4) | gctBits);
		} else {
			// Otherwise the source's own packed byte and global table are reused.
			stream.write(packedFields);
		}
		stream.write(backgroundIndex);
		stream.write(pixelAspect);

		if (localTable) {
			for (int n = 0; n < currentFrame.localColorTable.length; n++) {
				stream.write(currentFrame.localColorTable[n]);
			}
		} else {
			for (int n = 0; n < globalColorTable.length; n++) {
				stream.write(globalColorTable[n]);
			}
		}

		// Graphic control extension: introducer, label 0xF9, size 4, packed byte, delay,
		// transparent index and terminator.
		stream.write('!');
		stream.write(0xf9);
		stream.write(4);
		stream.write(gcePackedFields);
		stream.write(delayTime & 0xff);
		stream.write(delayTime / 256);
		stream.write(transparentIndex);
		stream.write(0);
		// The image descriptor always places the frame at 0,0; imageLeft and imageTop are not
		// written.
		stream.write(',');
		stream.write(0);
		stream.write(0);
		stream.write(0);
		stream.write(0);
		stream.write(currentFrame.width & 0xff);
		stream.write(currentFrame.width / 256);
		stream.write(currentFrame.height & 0xff);
		stream.write(currentFrame.height / 256);
		// Packed byte: no local table, and the frame's interlace flag.
		stream.write(currentFrame.flags & 0x40);
		stream.write(currentFrame.lzwMinCodeSize);

		// imageData keeps each sub-block's length byte, so writing it verbatim plus a zero
		// terminator rebuilds valid sub-blocks; ';' ends the file.
		stream.write(imageData);
		stream.write(0);
		stream.write(';');
	}

	void readStream(InputStream stream) throws IOException {
		StringBuffer headerBuffer = new StringBuffer();
		for (int n = 0; n < 6; n++) {
			headerBuffer.append((char) stream.read());
		}
		signature = headerBuffer.toString();

		// Sizes are little-endian byte pairs.
		width = stream.read();
		width += stream.read() * 256;
		height = stream.read();
		height += stream.read() * 256;
		packedFields = stream.read();
		backgroundIndex = stream.read();
		pixelAspect = stream.read();

		if ((packedFields & 0x80) == 0x80) {
			// The color count is 2 to the power of the size bits plus one, so bits 7 give 256
			// colors and 768 table bytes.
			globalColorCount = 1 << ((packedFields & 0x07) + 1);
			globalColorTable = new byte[globalColorCount * 3];
			for (int n = 0; n < globalColorCount * 3; n++) {
				globalColorTable[n] = (byte) stream.read();
			}
		}

		int ch;
		// Bytes other than ',' and '!' are skipped one at a time.
		while ((ch = stream.read()) != ';' && ch != -1) {
			switch (ch) {
			case ',':
				currentFrame = new FrameHeader();
				imageLeft = stream.read();
				imageLeft += stream.read() * 256;
				imageTop = stream.read();
				imageTop += stream.read() * 256;
				currentFrame.width = stream.read();
				currentFrame.width += stream.read() * 256;
				currentFrame.height = stream.read();
				currentFrame.height += stream.read() * 256;
				currentFrame.flags = stream.read();

				if ((currentFrame.flags & 0x80) == 0x80) {
					localColorCount = 1 << ((currentFrame.flags & 0x07) + 1);
					currentFrame.localColorTable = new byte[localColorCount * 3];
					for (int n = 0; n < localColorCount * 3; n++) {
						currentFrame.localColorTable[n] = (byte) stream.read();
					}
				}

				currentFrame.lzwMinCodeSize = stream.read();
				ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
				// A zero length byte ends the data and is not stored.
				while ((blockSize = stream.read()) > 0) {
					imageStream.write(blockSize);
					for (int n = 0; n < blockSize; n++) {
						imageStream.write(stream.read());
					}
				}
				frameData.add(imageStream.toByteArray());
				imageStream.close();
				if (frames != null) {
					frames.add(currentFrame);
				}
				break;
			case '!':
				extensionLabel = stream.read();
				// Only the graphic control extension is parsed, and each one overwrites the
				// previous values. The sub-blocks of any other extension are skipped.
				if (extensionLabel == 0xf9) {
					// Skips the block-size byte, and after the fields the terminator.
					stream.read();
					gcePackedFields = stream.read();
					delayTime = stream.read();
					delayTime += stream.read() * 256;
					transparentIndex = stream.read();
					stream.read();
				} else {
					while ((blockSize = stream.read()) > 0) {
						for (int n = 0; n < blockSize; n++) {
							stream.read();
						}
					}
				}
				break;
			}
		}
	}
}
