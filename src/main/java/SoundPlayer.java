/*
 * Streams audio from the inherited input into the line one buffer at a time. openLine opens and
 * starts the line and reads the first chunk, returning false on any failure; run writes that
 * chunk, keeps reading until end of stream or until thread is cleared, then drains and closes both
 * ends.
 */
import java.io.IOException;

import javax.sound.sampled.LineUnavailableException;

/**
 * Streaming sound player
 */
public class SoundPlayer extends AudioBase implements Runnable{

	/**
	 * open audio line
	 */
	boolean openLine () {
		try {
			line.open(format);
			line.start();
		} catch (LineUnavailableException e) {
			e.printStackTrace();
			return false;
		} catch (NullPointerException e) {
			e.printStackTrace();
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		bytesRead = 0;
		try {
			bytesRead = input.read(buffer,0,buffer.length);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * play sound
	 */
	public void run () {
		if (bytesRead >= 0) {
			line.write(buffer, 0, bytesRead); 
		}
		// A negative bytesRead marks end of stream; clearing thread from elsewhere stops playback
		// after the current chunk, and drain lets written data finish before close.
		while (bytesRead >= 0 && thread != null) {
			try {
				bytesRead = input.read(buffer,0,buffer.length);
			} catch (IOException e) {
				e.printStackTrace();
				break;
			}
			if (bytesRead >= 0) {
				line.write(buffer, 0, bytesRead); 
			}
		}
		line.drain();
		line.close();
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		thread = null;
	}


}
