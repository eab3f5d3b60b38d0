/*
 * Checks that ScenarioPlayer's bgm and sound handling and MusicTrack.load play wav files on Java
 * Sound source lines at the gain given in decibels, and that files which cannot be played are
 * skipped without an exception. Before any test runs, makeFiles writes three files into the
 * class's temporary folder. player() sets that folder as the player's baseUrl, and the src
 * attributes name files inside it. The tests watch playback from outside by listing the open
 * source lines of every mixer, reading the MASTER_GAIN control and joining the audio thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.FloatControl;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.swing.JTextArea;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * bgm, sound and text sounds, played through the stand-in sound device of stubs/sound
 */
public class SoundTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	// a.wav: a tenth of a second of silence
	static final int FRAMES = 800;
	static URL base;

	@BeforeClass
	public static void makeFiles() throws Exception {
		// 8000 Hz, 16-bit, mono: a frame is 2 bytes, so FRAMES gives 1600 bytes and 0.1 s of
		// sound.
		write(new AudioFormat(8000f, 16, 1, true, false), "a.wav");
		// a wav the sound device has no line for
		write(new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false), "ulaw.wav");
		// Text under a .wav name, so reading it as audio fails.
		FileWriter text = new FileWriter(new File(folder.getRoot(), "text.wav"));
		text.write("not a wav");
		text.close();
		base = folder.getRoot().toURI().toURL();
	}

	static void write(AudioFormat format, String name) throws Exception {
		// New Java arrays are all zero, and zero samples in signed PCM are silence.
		byte[] silence = new byte[FRAMES * format.getFrameSize()];
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(silence), format, FRAMES);
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, new File(folder.getRoot(), name));
	}

	static ScenarioPlayer player() {
		ScenarioPlayer player = new ScenarioPlayer(null, new JTextArea(), null, null);
		player.baseUrl = base;
		return player;
	}

	static Node node(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	/**
	 * Mixer.getSourceLines lists only the lines that are open now, so the result is the sounds
	 * still playing.
	 */
	static Line[] openLines() {
		ArrayList<Line> lines = new ArrayList<Line>();
		for (Mixer.Info info : AudioSystem.getMixerInfo()) {
			for (Line line : AudioSystem.getMixer(info).getSourceLines()) {
				lines.add(line);
			}
		}
		return lines.toArray(new Line[0]);
	}

	/**
	 * Throws if the line has no MASTER_GAIN control.
	 */
	static float gain(Line line) {
		return ((FloatControl) line.getControl(FloatControl.Type.MASTER_GAIN)).getValue();
	}

	/**
	 * The thread is read once into a local, because audio.thread should be null once playback
	 * ends. The join waits at most 2 s, and the assertion then checks that the field was cleared.
	 */
	static void waitIdle(AudioBase audio) throws Exception {
		Thread thread = audio.thread;
		if (thread != null) {
			thread.join(2000);
		}
		assertNull(audio.thread);
	}

	@Test
	public void bgmLoopsUntilStoppedAndSameSrcOnlyChangesGain() throws Exception {
		ScenarioPlayer player = player();
		player.handleBgm(node("<bgm src='a.wav' gain='-10'/>"));
		AudioBase bgm = player.audio.wavPlayer;
		assertEquals(-10f, gain(bgm.line), 0.01f);
		// Lines here take as long to write as the sound lasts, so 350 ms covers about three passes
		// of the 0.1 s file. The position can only pass 800 if bgm loops.
		Thread.sleep(350);
		// streamed again from the start
		assertTrue(bgm.line.getFramePosition() > FRAMES);
		player.handleBgm(node("<bgm src='a.wav' gain='-20'/>"));
		// The same src keeps the same player object and line, and only the gain changes.
		assertSame(bgm, player.audio.wavPlayer);
		assertEquals(-20f, gain(bgm.line), 0.01f);
		player.handleBgm(node("<bgm stop='true'/>"));
		waitIdle(bgm);
		assertFalse(bgm.line.isOpen());
	}

	@Test
	public void soundPlaysOnce() throws Exception {
		player().playSound(node("<sound src='a.wav' gain='-6'/>"));
		// Taken at once after playSound, while the 0.1 s sound is still playing.
		Line[] lines = openLines();
		assertEquals(1, lines.length);
		SourceDataLine line = (SourceDataLine) lines[0];
		assertEquals(-6f, gain(line), 0.01f);
		// Polls for up to 100 × 20 ms = 2 s for the line to close.
		for (int i = 0; i < 100 && line.isOpen(); i++) {
			Thread.sleep(20);
		}
		assertFalse(line.isOpen());
		// Exactly 800 frames means the sound played once and did not loop.
		assertEquals(FRAMES, line.getFramePosition());
	}

	@Test
	public void textSoundPlays() throws Exception {
		MusicTrack track = new MusicTrack();
		track.load(new URL(base, "a.wav"), -3f);
		SoundPlayer sound = track.player;
		assertEquals(-3f, gain(sound.line), 0.01f);
		waitIdle(sound);
		assertFalse(sound.line.isOpen());
		assertEquals(FRAMES, sound.line.getFramePosition());
	}

	@Test
	public void withoutLineNothingPlaysAndPlayGoesOn() throws Exception {
		ScenarioPlayer player = player();
		// This u-law file has no matching line in the sound device, so no playback thread is
		// started.
		player.handleBgm(node("<bgm src='ulaw.wav' gain='0'/>"));
		assertNull(player.audio.wavPlayer.thread);
		player.playSound(node("<sound src='missing.wav'/>"));
		new MusicTrack().load(new URL(base, "text.wav"), 0f);
		// None of the three files left a line open, and no exception reached the test.
		assertEquals(0, openLines().length);
	}
}
