// A stand-in sound device for machines without a sound card, not part of the program: a
// SourceDataLine that drops what it is given, taking the bytes at the format's rate: write returns
// when they would have played, so playing lasts as long as the sound. Nothing is queued, so drain
// returns at once; stop, flush and close end a write under way. Its one control, MASTER_GAIN, is
// there once the line has been opened, as on Java Sound's own lines.
package soundstub;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.SourceDataLine;

class SilentLine implements SourceDataLine {

	final SilentMixer mixer;
	final FloatControl gain = new FloatControl(FloatControl.Type.MASTER_GAIN, -80.0f, 6.0206f, 0.01f, -1, 0.0f, "dB") {
	};
	Control[] controls = new Control[0];

	AudioFormat format = new AudioFormat(44100.0f, 16, 2, true, false);
	int bufferSize;
	volatile boolean open;
	volatile boolean running;
	// Frames played since open.
	long frames;
	// Counts stops, flushes and closes, so a write under way sees one.
	int breaks;

	SilentLine(SilentMixer mixer) {
		this.mixer = mixer;
	}

	public void open(AudioFormat format, int bufferSize) {
		synchronized (this) {
			if (open) {
				// As in Java Sound, opening an open line again is allowed with its own format.
				if (!format.matches(this.format)) {
					throw new IllegalStateException("line already open with " + this.format);
				}
				return;
			}
			this.format = format;
			// Half a second unless asked otherwise.
			this.bufferSize = bufferSize > 0 ? bufferSize : format.getFrameSize() * (int) (format.getFrameRate() / 2);
			frames = 0;
			controls = new Control[] { gain };
			open = true;
		}
		synchronized (mixer) {
			mixer.openLines.add(this);
		}
	}

	public void open(AudioFormat format) {
		open(format, AudioSystem.NOT_SPECIFIED);
	}

	public void open() {
		open(format);
	}

	public void close() {
		synchronized (mixer) {
			mixer.openLines.remove(this);
		}
		synchronized (this) {
			open = false;
			running = false;
			breaks++;
			notifyAll();
		}
	}

	public boolean isOpen() {
		return open;
	}

	public synchronized void start() {
		running = open;
	}

	public synchronized void stop() {
		running = false;
		breaks++;
		notifyAll();
	}

	public synchronized void flush() {
		breaks++;
		notifyAll();
	}

	public void drain() {
	}

	public synchronized int write(byte[] b, int off, int len) {
		if (!open) {
			return 0;
		}
		int count = len / format.getFrameSize();
		long end = System.nanoTime() + (long) (count * 1e9 / format.getFrameRate());
		int seen = breaks;
		long left;
		while (breaks == seen && (left = end - System.nanoTime()) > 0) {
			try {
				wait(left / 1000000, (int) (left % 1000000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				break;
			}
		}
		frames += count;
		return len;
	}

	public boolean isRunning() {
		return running;
	}

	public boolean isActive() {
		return running;
	}

	public AudioFormat getFormat() {
		return format;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int available() {
		return open ? bufferSize : 0;
	}

	public int getFramePosition() {
		return (int) frames;
	}

	public long getLongFramePosition() {
		return frames;
	}

	public long getMicrosecondPosition() {
		return (long) (frames * 1e6 / format.getFrameRate());
	}

	public float getLevel() {
		return AudioSystem.NOT_SPECIFIED;
	}

	public Line.Info getLineInfo() {
		return SilentMixer.LINE_INFO;
	}

	public Control[] getControls() {
		return controls.clone();
	}

	public boolean isControlSupported(Control.Type type) {
		return controls.length > 0 && type == FloatControl.Type.MASTER_GAIN;
	}

	public Control getControl(Control.Type type) {
		if (!isControlSupported(type)) {
			throw new IllegalArgumentException("no control: " + type);
		}
		return gain;
	}

	// No line events are sent, so listeners are not kept.
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
