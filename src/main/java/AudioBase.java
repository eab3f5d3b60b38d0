import java.io.IOException;
import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.SourceDataLine;

/**
 * wav player: streams a wav file to a sound line, once or looping
 */
public class AudioBase implements Runnable{
	SourceDataLine line;
	AudioFormat format;
	AudioInputStream input;
	byte[] buffer;
	int bytesRead;
	Thread thread;
	/** MASTER_GAIN of the line, in dB */
	FloatControl gainControl;
	/** the wav playing; null ends a loop */
	URL clip;
	/** play again from the start at the end */
	boolean looping;

	/**
	 * open a wav and get a line for its format; nothing plays yet
	 */
	void load(URL url) {
		clip = url;
		// Without a line (no sound device, a missing file or not a wav) line stays null, and
		// setGain and start do nothing.
		try {
			input = AudioSystem.getAudioInputStream(url);
			format = input.getFormat();
			// A tenth of a second a read.
			buffer = new byte[format.getFrameSize() * (int) (format.getFrameRate() / 10)];
			line = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
		} catch (Exception e) {
			e.printStackTrace();
			line = null;
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e2) {
				e2.printStackTrace();
			}
		}
	}

	/**
	 * set the gain in dB
	 */
	void setGain(float dB) {
		if (line == null) {
			return;
		}
		// Java Sound gives a line's controls only once it is open, so the line is opened here.
		// Opening it again with the same format, as openLine and run do, changes nothing.
		try {
			line.open(format);
			gainControl = (FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN);
			gainControl.setValue(dB);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void setLooping(boolean looping) {
		this.looping = looping;
	}

	/**
	 * play in a new thread (run of this object)
	 */
	void start() {
		if (line == null) {
			return;
		}
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * play the wav, again from its start while looping, until clip is cleared
	 */
	public void run() {
		try {
			line.open(format);
			line.start();
			while (true) {
				bytesRead = input.read(buffer, 0, buffer.length);
				while (bytesRead >= 0 && clip != null) {
					line.write(buffer, 0, bytesRead);
					bytesRead = input.read(buffer, 0, buffer.length);
				}
				URL again = clip;
				if (!looping || again == null) {
					break;
				}
				input.close();
				input = AudioSystem.getAudioInputStream(again);
			}
			// drain lets queued audio finish before the line closes.
			line.drain();
		} catch (Exception e) {
			e.printStackTrace();
		}
		line.close();
		try {
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Clearing thread marks the player as idle.
		thread = null;
	}
}
