/*
 * Replaces all frames with one flattened frame from a GIF read at a URL, then resets the size,
 * index and count.
 */
import java.net.URL;

// An animated image which loads itself.
public class LoadingAnimation extends UrlAnimation {

	int x = 0;
	int y = 0;
	float alpha = 1.0f;
	boolean cached = false;

	void loadFrom(URL gifUrl) {
		GifImage gif = new GifImage();
		gif.loadGif(gifUrl);
		width = gif.width;
		height = gif.height;
		thread = null;
		flushImages();
		clear();
		frameIndex = 0;
		add(gif.flattenFrame());
		frameCount = size();
	}

}
