import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Animated Gif (or image list for animation)
 */
public class AnimatedImage extends ArrayList implements Runnable {

	volatile Thread thread;
	int width, height, frameIndex, frameCount, delay;

	/**
	 * Constructor
	 */
	public AnimatedImage () {
		frameIndex = 0;
		frameCount = 0;
		thread = null;
	}
	
	/**
	 * get current frame
	 */
	BufferedImage currentFrame () {
		// With no frame loaded there is nothing to draw, and null draws nothing.
		return isEmpty() ? null : (BufferedImage)get(frameIndex);
	}
	
	/**
	 * thread for animating
	 */
	public void run () {
		// The loop ends only when thread is set to null. Loaders do this to stop an older
		// animation after its current sleep.
		while (thread != null) {
			frameIndex++;
			if (frameIndex >= frameCount) {
				frameIndex = 0;
			}
			try {
				// delay is in milliseconds.
				Thread.sleep(delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		thread = null;
	}

	/**
	 * wait and animate
	 */
	void updateThread () {
		// Only multi-frame images animate. With one frame or none, clearing thread stops any
		// running loop.
		if (frameCount > 1) {
			if (thread == null) {
				thread = new Thread(this);
				thread.start();
			}
		} 
		else {
			thread = null;
		}
	}
	
	/**
	 * Load a list of animation frames
	 */
	void loadFrames (URL url) {
		GifImage gif = new GifImage();
		gif.loadGif(url);
		width = gif.width;
		height = gif.height;
		// The GIF delay is in hundredths of a second; for example, 5 becomes 50 ms.
		delay = 10 * gif.delayTime;
		thread = null;
		// flushImages must run before clear, because it walks the old frameCount entries. clear
		// then resets frameCount to 0.
		flushImages();
		clear();
		frameCount = gif.frames.size();
		for (int i = 0; i < frameCount; i++) {
			add(gif.getFrame(i));
		}
		frameCount = size();
	}

	/**
	 * Load a single image
	 */
	void loadImage (URL url) {
		thread = null;
		flushImages();
		clear();
		try {
			BufferedImage image = ImageIO.read(url);
			add(image);
			width = image.getWidth();
			height = image.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// If reading throws IOException nothing is added, so frameCount stays 0.
		frameCount = size();
	}

	/**
	 * load and decrypt image
	 */
	void loadEncryptedImage (URL url) {
		thread = null;
		flushImages();
		clear();
		try (DecodingStream stream = new DecodingStream(url.openStream())) {
			// The decoder is initialised from the base file name taken from the URL.
			stream.initDecoder(HtmlEscaper.baseFileName(url.toString()));
			ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
			int data;
			// The whole stream is buffered in memory before ImageIO parses it.
			while ((data = stream.read()) >= 0) {
				byteStream.write(data);
			}
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(byteStream.toByteArray()));
			add(image);
			width = image.getWidth();
			height = image.getHeight();
		} catch (IOException e) {
			e.printStackTrace();
		}
		frameCount = size();
	}
	
	/**
	 * clean out memory
	 */
	void flushImages () {
		for (int i = 0; i < frameCount; i++) {
			((BufferedImage)get(i)).flush();
		}		
	}
	
	/**
	 * override clear to set size
	 */
	public void clear () {
		// Keeps frameCount equal to the list size after every clear.
		super.clear();
		frameCount = size();
	}
	
}
