import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.imageio.ImageIO;

public class GifImage extends GifDecoder {
	void loadGif(URL source) {
		// Both lists are replaced, so frames from an earlier load are dropped.
		initFrames();
		initFrameData();

		try {
			InputStream inputStream = source.openStream();
			readStream(inputStream);
			inputStream.close();
		} catch (IOException e) {
			// A read failure is only printed and leaves whatever frames were parsed before it.
			e.printStackTrace();
		}
	}

	/**
	 * Flattens the first frame of an animated GIF onto an opaque RGB image.
	 * The presence of a transparency color will be lost.
	 * @return A BufferedImage of the first frame of the GIF.
	 */
	BufferedImage flattenFrame() {
		BufferedImage frame = getFrame(0);
		// TYPE_INT_RGB has no alpha and starts zeroed, so transparent pixels come out black.
		BufferedImage flattened = new BufferedImage(frame.getWidth(), frame.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = flattened.createGraphics();
		g.drawImage(frame, 0, 0, null);
		g.dispose();
		frame.flush();
		return flattened;
	}

	/**
	 * Re-encodes frame n as a one-frame GIF and decodes that with ImageIO. Returns null if writing
	 * the frame fails.
	 */
	BufferedImage getFrame(int n) {
		ByteArrayOutputStream frameStream;
		byte[] gifData = null;
		BufferedImage frameImage = null;

		try {
			frameStream = new ByteArrayOutputStream();
			writeFrame(frameStream, n);
			gifData = frameStream.toByteArray();
			frameStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (gifData != null) {
			try {
				frameImage = ImageIO.read(new ByteArrayInputStream(gifData));
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Rebuild the color model of the decoded frame when the flag is set.
			if (Environment.isOldMacOs && frameImage != null) {
				BufferedImage reindexedImage = reindex(frameImage);
				frameImage.flush();
				return reindexedImage;
			}
		}
		return frameImage;
	}

	BufferedImage reindex(BufferedImage sourceImage) {
		// The cast requires an indexed color model. The raster is cut to the decoder's screen
		// width and height, not the frame's.
		IndexColorModel icm = (IndexColorModel) sourceImage.getColorModel();
		Raster imageRaster = sourceImage.getData(new Rectangle(0, 0, width, height));

		// Get an array-based representation of the image's color map.
		byte[] reds = new byte[icm.getMapSize()];
		byte[] greens = new byte[icm.getMapSize()];
		byte[] blues = new byte[icm.getMapSize()];

		icm.getReds(reds);
		icm.getGreens(greens);
		icm.getBlues(blues);

		// Holds the map size and is used as the color count of the rebuilt model.
		int mapSize = icm.getMapSize();
		IndexColorModel correctedColorModel;

		// Bit 0 of the graphic control packed field is the transparency flag; transparentIndex is
		// applied only when it is set.
		if ((gcePackedFields & 1) == 1) {
			correctedColorModel = new IndexColorModel(8, mapSize, reds, greens, blues, transparentIndex);
		} else {
			correctedColorModel = new IndexColorModel(8, mapSize, reds, greens, blues);
		}

		BufferedImage reindexedImage = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED, correctedColorModel);
		reindexedImage.setData(imageRaster);

		return reindexedImage;
	}
}
