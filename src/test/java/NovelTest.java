/*
 * Drives ScenarioPlayer on small scenarios written to a temporary folder. play writes index.xml
 * and s.xml and calls open, which builds a fresh player on them. Tests then call runScenario once
 * per simulated click and check the revealed text, pauses, selections, dialogs, sprites, saved
 * games and history. answer runs on a thread of its own, because an input dialog keeps runScenario
 * from returning until the dialog is answered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.font.TextLayout;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The novel player's jobs, played as MainPanel plays them: loadConfig, createScreen, createStage,
 * then runScenario once per click.
 */
public class NovelTest {
	/**
	 * Temporary folder of the current test; open reads index.xml and s.xml from it, so a test that
	 * rewrites s.xml calls open again.
	 */
	File dir;
	/**
	 * Each call to open replaces this, so save, lastText and the assertions that follow use the
	 * player built last.
	 */
	ScenarioPlayer player;

	/**
	 * wait goes into the default font's wait attribute, and cuts goes into the single scene. Every
	 * cut writes to region r, which is 300 pixels wide at (10, 100) on a 320 by 200 screen; the
	 * wrapping test relies on that width.
	 */
	ScenarioPlayer play(int wait, String cuts) throws Exception {
		dir = Files.createTempDirectory("novel").toFile();
		write("index.xml", "<index><root-layout width=\"320\" height=\"200\"/>"
				+ "<default-font wait=\"" + wait + "\" anti-alias=\"yes\" face=\"SansSerif\" style=\"plain\" size=\"16\" color=\"#ffffff\" scolor=\"#000000\"/>"
				+ "<prompt wait=\"100\" dalpha=\"0.1\"/><scenario src=\"s.xml\"/></index>");
		write("s.xml", "<scenario name=\"Test\"><scene name=\"one\"><layout><region name=\"r\" x=\"10\" y=\"100\" width=\"300\" height=\"90\"/></layout>"
				+ cuts + "</scene></scenario>");
		return open();
	}

	/**
	 * baseUrl is set before loadConfig so that the relative "index.xml" resolves inside dir, and
	 * historyPath points into dir so each test keeps its own history file.
	 */
	ScenarioPlayer open() throws Exception {
		player = new ScenarioPlayer(new JFrame(), new JTextArea(), null, null);
		player.baseUrl = dir.toURI().toURL();
		player.historyPath = new File(dir, "history.xml").getPath();
		player.loadConfig("index.xml");
		player.createScreen();
		player.createStage();
		return player;
	}

	void write(String name, String text) throws Exception {
		// The file is written as UTF-8 and declares UTF-8, so the bytes and the declaration match.
		PrintStream out = new PrintStream(new FileOutputStream(new File(dir, name)), false, "UTF-8");
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text);
		out.close();
	}

	// writes the game as MainPanel's Save does
	File save() throws Exception {
		File save = new File(dir, "save.xml");
		// Shift_JIS is used both for the bytes and in the XML declaration, so loadScenario reads
		// the saved file with the matching encoding.
		PrintStream out = new PrintStream(new FileOutputStream(save), false, "Shift_JIS");
		out.print("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n" + player.gameState.toXml());
		out.close();
		return save;
	}

	/**
	 * Collects the components depth-first: each child is added, then everything inside it, in the
	 * order getComponents returns them.
	 */
	static List<Component> all(Container c, List<Component> out) {
		for (Component child : c.getComponents()) {
			out.add(child);
			if (child instanceof Container) {
				all((Container) child, out);
			}
		}
		return out;
	}

	// answers the input dialogs in turn as a user would: types the text and presses OK, or, for
	// null, presses Cancel
	void answer(final String... texts) {
		// The test thread starts this and then calls runScenario, which waits on the dialog; this
		// thread supplies the answers concurrently.
		new Thread() {
			public void run() {
				try {
					for (final String text : texts) {
						JDialog dialog = null;
						// Polls every 50 ms for a showing dialog whose first content component is
						// a JOptionPane. If several are showing, the last one found is answered.
						while (dialog == null) {
							Thread.sleep(50);
							for (Window w : Window.getWindows()) {
								if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
									dialog = (JDialog) w;
								}
							}
						}
						final List<Component> parts = all(dialog, new ArrayList<Component>());
						// The text field and buttons are changed on the Swing event thread, and
						// invokeAndWait returns only after the click has been made.
						SwingUtilities.invokeAndWait(new Runnable() {
							public void run() {
								List<JButton> buttons = new ArrayList<JButton>();
								for (Component part : parts) {
									if (part instanceof JTextField && text != null) {
										((JTextField) part).setText(text);
									} else if (part instanceof JButton) {
										buttons.add((JButton) part);
									}
								}
								// The option pane lists OK before Cancel, so button 0 accepts the
								// typed text and button 1 cancels.
								buttons.get(text == null ? 1 : 0).doClick();
							}
						});
						// The next answer waits until this dialog has closed, so a dialog still on
						// screen is never answered twice.
						while (dialog.isShowing()) {
							Thread.sleep(50);
						}
					}
				} catch (Exception e) {
					// A failure here is only printed; the test itself fails later on its own
					// assertions about the stored values.
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * The newest text block of region r, which the assertions read after each runScenario.
	 */
	TextLayoutBlock lastText() {
		return player.screen.getLastLine("r");
	}

	@Test
	public void aTextPausesAtEachBreakInANewRowAndGoesOnAfterAClick() throws Exception {
		// The marks are Hello (offset 5), break, World (offset 10), break. In layoutLines the row
		// ends are 5, 10 and the text length 10, so the text gets two rows, and the third end adds
		// no row because the measurer is already at 10.
		play(1, "<cut><textstream region=\"r\"><text>Hello<c/>World<c/></text></textstream></cut>");
		player.runScenario();
		assertTrue(player.isAwaitingInput());
		assertEquals(5, lastText().charCount);
		assertEquals(2, lastText().layouts.size());
		assertNotNull(player.screen.caret);
		// The log gets nothing while the text still has pauses ahead.
		assertEquals("", player.logArea.getText());

		player.runScenario();
		assertTrue(player.isAwaitingInput());
		assertEquals(10, lastText().charCount);
		// The third click passes the last break, which leaves the player idle and adds the
		// finished text to the log as one line.
		player.runScenario();
		assertTrue(player.isIdle());
		assertEquals("HelloWorld\n", player.logArea.getText());
	}

	@Test
	public void aClickWhileDrawingFinishesUpToThePause() throws Exception {
		// At 300 ms a character, the 11 characters of "Hello there" would take 3.3 s; with an
		// advance already requested, the text is shown up to its pause at once, well within 1.5 s.
		play(300, "<cut><textstream region=\"r\"><text>Hello there<c/>and more<c/></text></textstream></cut>");
		player.advanceRequested = true;
		long start = System.currentTimeMillis();
		player.runScenario();
		assertTrue(System.currentTimeMillis() - start < 1500);
		assertTrue(player.isAwaitingInput());
		assertEquals(11, lastText().charCount);
	}

	@Test
	public void withTextWaitOffATextShowsAtOnceUpToItsPause() throws Exception {
		// The first text shows "One" (3 characters) and stops at its break. The next click
		// finishes "Two", which has no break, then starts the second text block and shows "Three"
		// (5 characters). The region then holds two blocks, one per text element. With the text
		// delay off, none of this waits the 1000 ms per character.
		play(1000, "<cut><textstream region=\"r\"><text>One<c/>Two</text><text>Three<c/></text></textstream></cut>");
		player.gameState.textDelayOn = false;
		long start = System.currentTimeMillis();
		player.runScenario();
		assertEquals(3, lastText().charCount);
		player.runScenario();
		assertEquals(5, lastText().charCount);
		assertEquals(2, ((TextBlock) player.screen.blocks.get("r")).lines.size());
		assertTrue(System.currentTimeMillis() - start < 1000);
	}

	@Test
	public void aWaitAndASoundInATextActWhenTheRevealReachesThem() throws Exception {
		// Revealing B passes the 400 ms delay mark, so the call lasts at least that long. Passing
		// the sound mark hands chime.wav, resolved against dir, to the track.
		play(1, "<cut><textstream region=\"r\"><text>A<wait value=\"400\"/>B<sound src=\"chime.wav\" gain=\"-3\"/>C<c/></text></textstream></cut>");
		// se/ is resolved against the working folder, the game folder.
		Files.copy(new File("se/chime.wav").toPath(), new File(dir, "chime.wav").toPath());
		long start = System.currentTimeMillis();
		player.runScenario();
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(new File(dir, "chime.wav").toURI().toURL(), player.screen.track.player.clip);
		assertEquals(3, lastText().charCount);
	}

	@Test
	public void rowsWrapAtTheRegionWidthAndJustifiedRowsFillIt() throws Exception {
		String words = "many words that do not fit into one row of the region at all, not even nearly";
		// The same words are laid out twice, the second time with justify on, so both blocks wrap
		// at the same 300-pixel width.
		play(1, "<cut><textstream region=\"r\" wait=\"no\"><text>" + words + "</text><text justify=\"yes\">" + words + "</text></textstream></cut>");
		player.runScenario();
		TextBlock block = (TextBlock) player.screen.blocks.get("r");
		TextLayoutBlock plain = (TextLayoutBlock) block.lines.get(0);
		TextLayoutBlock justified = (TextLayoutBlock) block.lines.get(1);
		assertTrue(plain.layouts.size() > 1);
		assertEquals(plain.layouts.size(), plain.altLayouts.size());
		for (int i = 0; i < plain.layouts.size(); i++) {
			// No plain row is wider than the 300-pixel region.
			assertTrue(((TextLayout) plain.layouts.get(i)).getVisibleAdvance() <= 300);
		}
		TextLayout first = (TextLayout) justified.layouts.get(0);
		// The first justified row is stretched to the full width within one pixel, while the same
		// row unjustified stays under 299, so the stretching really happened.
		assertEquals(300, first.getVisibleAdvance(), 1);
		assertTrue(((TextLayout) plain.layouts.get(0)).getVisibleAdvance() < 299);
	}

	@Test
	public void theOptionUnderThePointerHighlightsAndAClickStoresItsValue() throws Exception {
		// Block lines of the select are 0 "Which?", 1 Left and 2 Right. The second cut prints the
		// chosen value through the variable.
		play(1, "<cut><select name=\"door\" region=\"r\"><text>Which?</text><option value=\"left\">Left</option><option value=\"right\">Right</option></select></cut>"
				+ "<cut><textstream region=\"r\"><text>You chose <var name=\"door\"/>.<c/></text></textstream></cut>");
		player.runScenario();
		assertTrue(player.isSelecting());
		TextBlock block = (TextBlock) player.screen.blocks.get("r");
		TextLayoutBlock right = (TextLayoutBlock) block.lines.get(2);
		Rectangle r = right.bounds;
		// The point is 5 pixels inside the left edge of the Right row and halfway down it, using
		// the bounds computed in layoutLines.
		player.screen.updateHighlight(r.x + 5, r.y + r.height / 2);
		assertTrue(right.hovered);
		assertFalse(((TextLayoutBlock) block.lines.get(1)).hovered);
		assertNull(player.screen.findBlockAt(r.x + 5, r.y - 40));

		// The block under that point is the Right option, and the next runScenario stores its
		// value and runs the second cut.
		player.setSelectedValue(player.screen.findBlockAt(r.x + 5, r.y + r.height / 2));
		player.runScenario();
		assertEquals("right", player.gameState.variables.get("door"));
		assertEquals("You chose right.", lastText().text.toString());
	}

	@Test
	public void theDialogStoresTheTypedAnswerAndCancelKeepsTheValue() throws Exception {
		// The variable starts as Pilot. The first dialog is answered with Ann and the second is
		// cancelled; the check shows that Cancel keeps Ann rather than falling back to the
		// dialog's default text.
		play(1, "<cut><var name=\"player\" value=\"Pilot\"/><dialog name=\"player\" message=\"Name?\">Pilot</dialog>"
				+ "<dialog name=\"player\" message=\"Again?\">Pilot</dialog>"
				+ "<textstream region=\"r\"><text>Hi <var name=\"player\"/>.<c/></text></textstream></cut>");
		answer("Ann", null);
		player.runScenario();
		assertEquals("Ann", player.gameState.variables.get("player"));
		assertEquals("Hi Ann.", lastText().text.toString());
	}

	@Test
	public void aVariableNotYetSetShowsNothing() throws Exception {
		// An unset variable yields an empty string in the dialog default, in plain text and inside
		// a font element. addText skips empty parts, so only "Hi ", the answer and "." remain.
		play(1, "<cut><dialog name=\"player\" message=\"Name?\"><var name=\"unset\"/></dialog>"
				+ "<textstream region=\"r\"><text>Hi <var name=\"unset\"/><font color=\"#ff0000\"><var name=\"unset\"/>"
				+ "<var name=\"player\"/></font>.<c/></text></textstream></cut>");
		answer("Ann");
		player.runScenario();
		assertEquals("Hi Ann.", lastText().text.toString());
	}

	@Test
	public void anImageListShowsASpriteAndALinearEffectMovesAndFadesIt() throws Exception {
		// play opens the empty scene first; s.xml is then rewritten, and open loads the sprite
		// version.
		play(1, "");
		write("s.xml", "<scenario name=\"Sprites\"><sprite name=\"face\" src=\"face.png\"/><scene name=\"one\">"
				+ "<cut><imagelist><sprite name=\"face\" x=\"10\" y=\"20\"/></imagelist>"
				+ "<effect type=\"linear\" name=\"face\" duration=\"90\" wait=\"30\" x=\"100\" y=\"50\" alpha=\"0.5\"/></cut></scene></scenario>");
		Files.copy(new File("image/badge.png").toPath(), new File(dir, "face.png").toPath());
		open();
		player.runScenario();
		LoadingAnimation face = (LoadingAnimation) player.screen.frameCache.get("face");
		assertEquals(1, player.screen.frames.size());
		assertTrue(player.screen.frames.get(0) == face);
		assertEquals(100, face.x);
		assertEquals(50, face.y);
		assertEquals(0.5f, face.alpha, 0.001f);
		BufferedImage shown = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
		player.stage.paintComponent(shown.createGraphics());
		// (110, 60) lies 10 pixels inside the sprite's new top-left corner. At alpha 0.5 over the
		// black image, the red channel (bits 16 to 23) is about half of 0xff, within 2.
		assertEquals(0xff / 2, (shown.getRGB(110, 60) >> 16) & 0xff, 2);          // the badge's red at half
		// Where the sprite started, nothing is drawn any more.
		assertEquals(0, shown.getRGB(20, 30) & 0xffffff);
	}

	@Test
	public void withSkipTextsShowWholeWithoutPausing() throws Exception {
		// A single runScenario reaches the select without stopping at any of the three breaks. The
		// log gets one line per finished text block and one for the option.
		play(1000, "<cut><textstream region=\"r\"><text>One<c/>Two<c/></text><text>Three<c/></text></textstream></cut>"
				+ "<cut><select name=\"go\" region=\"r\"><option value=\"on\">On</option></select></cut>");
		player.skipAllowed = false;
		player.runScenario();
		assertTrue(player.isSelecting());
		assertEquals("OneTwo\nThree\nOn\n", player.logArea.getText());
	}

	@Test
	public void aSavedGameLoadsBackItsVariablesPlaceAndMusic() throws Exception {
		play(1, "");
		// The scenario-level variable, music and sprite are part of the state the save must
		// restore.
		write("s.xml", "<scenario name=\"Saved\"><var name=\"hp\" value=\"7\"/><bgm src=\"theme.wav\" gain=\"-12\"/><sprite name=\"face\" src=\"face.png\"/>"
				+ "<scene name=\"one\"><layout><region name=\"r\" x=\"10\" y=\"100\" width=\"300\" height=\"90\"/></layout>"
				+ "<cut><textstream region=\"r\"><text>First<c/></text></textstream></cut>"
				+ "<cut><textstream region=\"r\"><text>Second<c/></text><text>Third<c/></text></textstream></cut></scene></scenario>");
		Files.copy(new File("bgm/theme.wav").toPath(), new File(dir, "theme.wav").toPath());
		Files.copy(new File("image/badge.png").toPath(), new File(dir, "face.png").toPath());
		open();
		player.runScenario();
		// The second click moves to the second cut, which stops at the break after "Second".
		player.runScenario();
		assertEquals("Second", lastText().text.toString());
		File save = save();
		// The music is stopped so that it does not keep playing once the second player is built.
		player.audio.stopAll();

		// open replaces player, so lastText reads the loaded player's screen from here on.
		ScenarioPlayer loaded = open();
		loaded.loadScenario(save.toURI().toURL());
		assertEquals("7", loaded.gameState.variables.get("hp"));
		assertEquals(-12.0f, loaded.audio.wavPlayer.gainControl.getValue(), 0.01);
		assertEquals(1, ((LoadingAnimation) loaded.screen.frameCache.get("face")).frameCount);
		// The loaded game resumes at the saved cut, so the first click shows "Second" again and
		// the next one "Third".
		loaded.runScenario();
		assertEquals("Second", lastText().text.toString());
		loaded.runScenario();
		assertEquals("Third", lastText().text.toString());
		loaded.audio.stopAll();
	}

	@Test
	public void aGameSavedWithoutMusicLoadsToo() throws Exception {
		play(1, "<cut><textstream region=\"r\"><text>Quiet<c/></text></textstream></cut>");
		player.runScenario();
		File save = save();
		// The game saved here had no music; after loading, the gain reads -40 and the player stops
		// at the text's break again.
		open().loadScenario(save.toURI().toURL());
		assertEquals(-40.0f, player.gameState.gain, 0);
		player.runScenario();
		assertTrue(player.isAwaitingInput());
	}

	@Test
	public void aHistoryVariableIsKeptForTheNextRun() throws Exception {
		// Only the history element is written to the history file; the plain variable lives just
		// in this run.
		play(1, "<cut><history name=\"seen\" value=\"yes\"/><var name=\"plain\" value=\"yes\"/></cut>");
		player.runScenario();
		String history = player.historyPath;

		// A player without a frame is enough, since this one only reads the history file.
		ScenarioPlayer next = new ScenarioPlayer(null, new JTextArea(), null, null);
		next.historyPath = history;
		next.loadHistory();
		assertEquals("yes", next.gameState.variables.get("seen"));
		assertNull(next.gameState.variables.get("plain"));
	}
}
