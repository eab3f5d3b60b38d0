// A stand-in sound device for machines without a sound card, not part of the program: a mixer
// that gives any number of SilentLines for PCM formats, with no target lines and no controls of
// its own. It has no Clip: java.applet.AudioClip takes only the JDK's own clips, and its fallback
// to a SourceDataLine fails to start its thread in JDK 17, so an AudioClip plays nothing here
// (without an error).
package soundstub;

import java.util.ArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

class SilentMixer implements Mixer {

	static final int ANY = AudioSystem.NOT_SPECIFIED;

	// PCM of any rate, size and channels, both byte orders.
	static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, false),
			new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, ANY, ANY, ANY, ANY, ANY, true),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, false),
			new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, ANY, ANY, ANY, ANY, ANY, true) }, ANY, ANY);

	final Mixer.Info info = new Mixer.Info("Silent mixer", "none", "stand-in sound device, plays nothing", "1.0") {
	};

	// The lines now open, for getSourceLines.
	final ArrayList<SilentLine> openLines = new ArrayList<SilentLine>();

	boolean open;

	public Mixer.Info getMixerInfo() {
		return info;
	}

	public Line.Info[] getSourceLineInfo() {
		return new Line.Info[] { LINE_INFO };
	}

	public Line.Info[] getTargetLineInfo() {
		return new Line.Info[0];
	}

	public Line.Info[] getSourceLineInfo(Line.Info wanted) {
		return isLineSupported(wanted) ? getSourceLineInfo() : new Line.Info[0];
	}

	public Line.Info[] getTargetLineInfo(Line.Info wanted) {
		return new Line.Info[0];
	}

	public boolean isLineSupported(Line.Info wanted) {
		return wanted != null && wanted.matches(LINE_INFO);
	}

	public Line getLine(Line.Info wanted) throws LineUnavailableException {
		if (!isLineSupported(wanted)) {
			throw new IllegalArgumentException("not supported: " + wanted);
		}
		return new SilentLine(this);
	}

	public int getMaxLines(Line.Info wanted) {
		return isLineSupported(wanted) ? ANY : 0;
	}

	public synchronized Line[] getSourceLines() {
		return openLines.toArray(new Line[0]);
	}

	public Line[] getTargetLines() {
		return new Line[0];
	}

	public void synchronize(Line[] lines, boolean maintainSync) {
		throw new IllegalArgumentException("no synchronization");
	}

	public void unsynchronize(Line[] lines) {
		throw new IllegalArgumentException("no synchronization");
	}

	public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
		return false;
	}

	public Line.Info getLineInfo() {
		return new Line.Info(Mixer.class);
	}

	public void open() {
		open = true;
	}

	public void close() {
		open = false;
	}

	public boolean isOpen() {
		return open;
	}

	public Control[] getControls() {
		return new Control[0];
	}

	public boolean isControlSupported(Control.Type type) {
		return false;
	}

	public Control getControl(Control.Type type) {
		throw new IllegalArgumentException("no control: " + type);
	}

	// No line events are sent, so listeners are not kept.
	public void addLineListener(LineListener listener) {
	}

	public void removeLineListener(LineListener listener) {
	}
}
