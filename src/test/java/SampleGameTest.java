/*
 * Starts the sample game's programs the way their main methods do and checks what the user would
 * see. The novel opens with its scenario title, the config panel switches text wait and
 * transitions, and the platoon editor builds and places units. Also checked: GIF frames decode the
 * same as with ImageIO, a crypt image draws like a plain one, and decodeFile turns a file into its
 * crypt form and back. The frames share the static MainFrame.frame, which is disposed after each
 * test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;

import org.junit.After;
import org.junit.Test;

/**
 * The three programs started on the sample game as their main methods start them; run from the
 * game folder (game/).
 */
public class SampleGameTest {

	/**
	 * Each main builds a new frame, so the previous test's frame is closed before the next starts.
	 */
	@After
	public void closeFrame() {
		MainFrame.frame.dispose();
	}

	/**
	 * Polls up to 100 times at 50 ms, about 5 s, because windows appear asynchronously.
	 */
	void waitFor(Component c) throws Exception {
		for (int i = 0; i < 100 && !c.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertTrue(c.isShowing());
	}

	@Test
	public void arrowOpensTheNovelWithTheScenarioNameAndBuildsTheOtherScreens() throws Exception {
		Arrow.main(new String[0]);
		// The title is set after main returns, so this polls for it, again for up to about 5 s.
		for (int i = 0; i < 100 && !"Arrow Sample".equals(MainFrame.frame.getTitle()); i++) {
			Thread.sleep(50);
		}
		assertEquals("Arrow Sample", MainFrame.frame.getTitle());
		Arrow arrow = (Arrow) MainFrame.frame.getContentPane().getComponent(0);
		assertTrue(arrow.novelScreen.isVisible());
		assertNotNull(arrow.platoonScreen);
		assertNotNull(arrow.tacticsScreen);
	}

	@Test
	public void configSwitchesTextWaitAndTransitionsAndOpensTheLog() throws Exception {
		MainPanel.main(new String[0]);
		MainPanel panel = (MainPanel) MainFrame.frame.getContentPane().getComponent(0);
		panel.configButton.doClick();
		waitFor(panel.optionsPanel);
		// Index 1 turns the setting off and index 0 turns it back on; the game state changes as
		// soon as the selection does.
		panel.optionsPanel.textWaitBox.setSelectedIndex(1);
		panel.optionsPanel.transitionBox.setSelectedIndex(1);
		assertFalse(panel.game.gameState.textDelayOn);
		assertFalse(panel.game.gameState.transitionDelayOn);
		panel.optionsPanel.transitionBox.setSelectedIndex(0);
		assertTrue(panel.game.gameState.transitionDelayOn);

		panel.optionsPanel.logButton.doClick();
		waitFor(panel.logFrame);
		panel.logFrame.dispose();
		panel.configButton.doClick();
		waitFor(panel.optionsPanel);
		// The reopened panel still shows index 1, so the choice outlives closing the panel.
		assertEquals(1, panel.optionsPanel.textWaitBox.getSelectedIndex());
		panel.optionsPanel.closeButton.doClick();
		for (int i = 0; i < 100 && panel.optionsPanel.isShowing(); i++) {
			Thread.sleep(50);
		}
		assertFalse(panel.optionsPanel.isShowing());
	}

	/**
	 * The 20-second timeout stops the test if a step blocks.
	 */
	@Test(timeout = 20000)
	public void thePlatoonEditorBuildsUnitsFromTheSampleData() throws Exception {
		MainFrame.initLookAndFeel();
		UnitEditorPanel editor = new UnitEditorPanel();
		editor.createDefault();
		editor.afterLoad();
		assertEquals(6, editor.pilotSelector.listModel.size());
		assertEquals(2, editor.mechSelector.listModel.size());

		editor.pilotSelector.list.setSelectedIndex(1);
		// Selecting a pilot shows that pilot's own detail animation object as the preview.
		assertSame(editor.state.pilots[1].detail, editor.preview.animation);
		// an image that failed to load shows as the blank panel
		editor.preview.setAnimation(new AnimatedImage());
		editor.preview.paintComponent(new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB).createGraphics());
		editor.mechSelector.list.setSelectedIndex(1);
		// "none" is always the first entry, followed by the weapons that mech 1 may carry on its
		// right and back mounts.
		assertEquals("[none, Cannon, Fist]", editor.rightSelector.listModel.toString());
		assertEquals("[none, Rocket]", editor.backSelector.listModel.toString());
		editor.rightSelector.list.setSelectedIndex(1);
		// Choosing Cannon sets the unit's rounds to 8, and the weapon table's row 5, column 1
		// shows the same value.
		assertEquals(8, editor.currentUnit.rightRounds);
		assertEquals("8", editor.infoTabs.weaponPanel.table.getValueAt(5, 1));
		editor.addButton.doClick();
		assertEquals("Ren", editor.platoonPanel.table.getValueAt(0, 0));
		assertEquals("Tank", editor.platoonPanel.table.getValueAt(0, 1));

		// Loading map01 shows the map's name as the frame title and lists its three reserved
		// units.
		editor.loadUrl(new File("data/map01.dat").toURI().toURL());
		assertEquals("First Sortie", MainFrame.frame.getTitle());
		assertEquals(3, editor.reservedUnits.size());
		editor.pilotSelector.list.setSelectedIndex(0);
		editor.mechSelector.list.setSelectedIndex(0);
		editor.addButton.doClick();
		editor.pilotSelector.list.setSelectedIndex(2);
		editor.addButton.doClick();
		// Deleting row 1 leaves one unit in the platoon.
		editor.platoonPanel.table.setRowSelectionInterval(1, 1);
		editor.deleteButton.doClick();
		assertEquals(1, editor.units.size());

		// Pressing GO leaves four units in the state, and the player's unit is placed with x from
		// 1 to 5 and y from 15 to 18.
		editor.confirmDialog.okButton.doClick();
		assertEquals(4, editor.state.units.length);
		UnitState unit = editor.state.units[0];
		assertEquals(0, unit.pilot);
		assertTrue(unit.x >= 1 && unit.x <= 5 && unit.y >= 15 && unit.y <= 18);

		// a second GO on an area just as big as the platoon, which the unit already holds
		editor.state.landData = new int[] {unit.x, unit.y, unit.x, unit.y};
		editor.confirmDialog.okButton.doClick();
		assertEquals(4, editor.state.units.length);

		// a loaded platoon has a row for each of its units, beyond the first 32 too
		UnitState[] platoon = new UnitState[40];
		Arrays.fill(platoon, unit);
		editor.state.units = platoon;
		editor.afterLoad();
		assertEquals("Aoi", editor.platoonPanel.table.getValueAt(39, 0));
	}

	/**
	 * Both init calls come before readStream, which reads the frames from the given bytes; the
	 * frame count shows how far decoding got.
	 */
	static int framesOf(byte[] gif) throws Exception {
		GifImage decoder = new GifImage();
		decoder.initFrames();
		decoder.initFrameData();
		decoder.readStream(new ByteArrayInputStream(gif));
		return decoder.frames.size();
	}

	@Test(timeout = 20000)
	public void theExplosionsFramesShowAsImageIOReadsThem() throws Exception {
		File gif = new File("unit/explosion.gif");
		// ImageIO's own GIF reader serves as the reference for every pixel of the 32 by 32 frames.
		ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
		reader.setInput(ImageIO.createImageInputStream(gif));
		AnimatedImage explosion = new AnimatedImage();
		explosion.loadFrames(gif.toURI().toURL());
		// frame 0 is interlaced, frames 1 and 2 interlaced with their own colour tables
		assertEquals(3, explosion.frameCount);
		for (int i = 0; i < 3; i++) {
			BufferedImage expected = reader.read(i);
			BufferedImage frame = (BufferedImage) explosion.get(i);
			for (int y = 0; y < 32; y++) {
				for (int x = 0; x < 32; x++) {
					assertEquals(expected.getRGB(x, y), frame.getRGB(x, y));
				}
			}
		}

		// a written frame reads back with the same delay
		GifImage decoder = new GifImage();
		decoder.loadGif(gif.toURI().toURL());
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		decoder.writeFrame(written, 0);
		GifImage again = new GifImage();
		again.initFrameData();
		again.readStream(new ByteArrayInputStream(written.toByteArray()));
		assertEquals(10, again.delayTime);

		// a comment holding ';' after the colour table, a missing trailer, an end inside the data
		byte[] bytes = Files.readAllBytes(gif.toPath());
		ByteArrayOutputStream commented = new ByteArrayOutputStream();
		// The first 19 bytes are kept, then a GIF comment extension is inserted: 0x21 and 0xfe,
		// one 3-byte sub-block "a;b" and a 0 terminator. Because ';' is also the trailer byte, the
		// decoder must skip it inside the comment.
		commented.write(bytes, 0, 19);
		commented.write(new byte[] {0x21, (byte) 0xfe, 3, 'a', ';', 'b', 0});
		commented.write(bytes, 19, bytes.length - 19);
		assertEquals(3, framesOf(commented.toByteArray()));
		// Dropping the last byte, the trailer, still yields all three frames, while cutting the
		// file at 60 bytes leaves one.
		assertEquals(3, framesOf(Arrays.copyOf(bytes, bytes.length - 1)));
		assertEquals(1, framesOf(Arrays.copyOf(bytes, 60)));
	}

	@Test
	public void aCryptImageShowsLikeAPlainOne() {
		TextEffects effects = new TextEffects(0, 0, Environment.baseUrl, 0.1f);
		// The last argument false loads hall.png as a plain image; the call below draws secret.png
		// with true on the same frame.
		int frame = effects.addImageFromUrl("image/hall.png", 0, 0, 1.0f, false);
		effects.drawLoadedImage(frame, "image/secret.png", 0, 0, 1.0f, true, null);
		BufferedImage drawn = ((LoadingAnimation) effects.frames.get(frame)).currentFrame();
		BufferedImage loaded = effects.loadFrames("image/secret.png", true).currentFrame();
		assertEquals(40, loaded.getWidth());
		// The crypt image read directly and the one drawn onto the frame both show the same colour
		// at (20, 20).
		assertEquals(0x4dd0e1, loaded.getRGB(20, 20) & 0xffffff);
		assertEquals(0x4dd0e1, drawn.getRGB(20, 20) & 0xffffff);
	}

	@Test
	public void decodeFileTurnsAPlainFileIntoACryptOneAndBack() throws Exception {
		File dir = Files.createTempDirectory("crypt").toFile();
		new File(dir, "crypt").mkdir();
		new File(dir, "plain").mkdir();
		String crypt = new File(dir, "crypt/hall.png").getPath();
		String plain = new File(dir, "plain/hall.png").getPath();
		// The same call works in both directions, taking the source path first and the target
		// second. The crypt copy must differ from the original, and the copy decoded back must
		// equal it byte for byte.
		DecodingStream.decodeFile(new String[] {"image/hall.png", crypt});
		DecodingStream.decodeFile(new String[] {crypt, plain});
		byte[] original = Files.readAllBytes(new File("image/hall.png").toPath());
		assertFalse(Arrays.equals(original, Files.readAllBytes(new File(crypt).toPath())));
		assertArrayEquals(original, Files.readAllBytes(new File(plain).toPath()));
	}
}
