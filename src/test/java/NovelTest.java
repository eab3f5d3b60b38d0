import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.font.TextLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;

import javax.swing.JFrame;
import javax.swing.JTextArea;

import org.junit.Test;

/**
 * The novel player's jobs, played as MainPanel plays them: loadConfig, createScreen, createStage,
 * then runScenario once per click.
 */
public class NovelTest {
	File dir;
	ScenarioPlayer player;

	ScenarioPlayer play(int wait, String cuts) throws Exception {
		dir = Files.createTempDirectory("novel").toFile();
		write("index.xml", "<index><root-layout width=\"320\" height=\"200\"/>"
				+ "<default-font wait=\"" + wait + "\" anti-alias=\"yes\" face=\"SansSerif\" style=\"plain\" size=\"16\" color=\"#ffffff\" scolor=\"#000000\"/>"
				+ "<prompt wait=\"100\" dalpha=\"0.1\"/><scenario src=\"s.xml\"/></index>");
		write("s.xml", "<scenario name=\"Test\"><scene name=\"one\"><layout><region name=\"r\" x=\"10\" y=\"100\" width=\"300\" height=\"90\"/></layout>"
				+ cuts + "</scene></scenario>");
		return open();
	}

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
		PrintStream out = new PrintStream(new FileOutputStream(new File(dir, name)), false, "UTF-8");
		out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + text);
		out.close();
	}

	// writes the game as MainPanel's Save does
	File save() throws Exception {
		File save = new File(dir, "save.xml");
		PrintStream out = new PrintStream(new FileOutputStream(save), false, "Shift_JIS");
		out.print("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n" + player.gameState.toXml());
		out.close();
		return save;
	}

	TextLayoutBlock lastText() {
		return player.screen.getLastLine("r");
	}

	@Test
	public void aTextPausesAtEachBreakInANewRowAndGoesOnAfterAClick() throws Exception {
		play(1, "<cut><textstream region=\"r\"><text>Hello<c/>World<c/></text></textstream></cut>");
		player.runScenario();
		assertTrue(player.isAwaitingInput());
		assertEquals(5, lastText().charCount);
		assertEquals(2, lastText().layouts.size());
		assertNotNull(player.screen.caret);
		assertEquals("", player.logArea.getText());

		player.runScenario();
		assertTrue(player.isAwaitingInput());
		assertEquals(10, lastText().charCount);
		player.runScenario();
		assertTrue(player.isIdle());
		assertEquals("HelloWorld\n", player.logArea.getText());
	}

	@Test
	public void aClickWhileDrawingFinishesUpToThePause() throws Exception {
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
		play(1, "<cut><textstream region=\"r\"><text>A<wait value=\"400\"/>B<sound src=\"chime.wav\" gain=\"-3\"/>C<c/></text></textstream></cut>");
		Files.copy(new File("se/chime.wav").toPath(), new File(dir, "chime.wav").toPath());
		long start = System.currentTimeMillis();
		player.runScenario();
		assertTrue(System.currentTimeMillis() - start >= 400);
		assertEquals(new File(dir, "chime.wav").toURI().toURL(), player.screen.animator.player.clip);
		assertEquals(3, lastText().charCount);
	}

	@Test
	public void rowsWrapAtTheRegionWidthAndJustifiedRowsFillIt() throws Exception {
		String words = "many words that do not fit into one row of the region at all, not even nearly";
		play(1, "<cut><textstream region=\"r\" wait=\"no\"><text>" + words + "</text><text justify=\"yes\">" + words + "</text></textstream></cut>");
		player.runScenario();
		TextBlock block = (TextBlock) player.screen.blocks.get("r");
		TextLayoutBlock plain = (TextLayoutBlock) block.lines.get(0);
		TextLayoutBlock justified = (TextLayoutBlock) block.lines.get(1);
		assertTrue(plain.layouts.size() > 1);
		assertEquals(plain.layouts.size(), plain.altLayouts.size());
		for (int i = 0; i < plain.layouts.size(); i++) {
			assertTrue(((TextLayout) plain.layouts.get(i)).getVisibleAdvance() <= 300);
		}
		TextLayout first = (TextLayout) justified.layouts.get(0);
		assertEquals(300, first.getVisibleAdvance(), 1);
		assertTrue(((TextLayout) plain.layouts.get(0)).getVisibleAdvance() < 299);
	}

	@Test
	public void theOptionUnderThePointerHighlightsAndAClickStoresItsValue() throws Exception {
		play(1, "<cut><select name=\"door\" region=\"r\"><text>Which?</text><option value=\"left\">Left</option><option value=\"right\">Right</option></select></cut>"
				+ "<cut><textstream region=\"r\"><text>You chose <var name=\"door\"/>.<c/></text></textstream></cut>");
		player.runScenario();
		assertTrue(player.isSelecting());
		TextBlock block = (TextBlock) player.screen.blocks.get("r");
		TextLayoutBlock right = (TextLayoutBlock) block.lines.get(2);
		Rectangle r = right.bounds;
		player.screen.translateAll(r.x + 5, r.y + r.height / 2);
		assertTrue(right.measuring);
		assertFalse(((TextLayoutBlock) block.lines.get(1)).measuring);
		assertNull(player.screen.findBlockAt(r.x + 5, r.y - 40));

		player.setSelectedValue(player.screen.findBlockAt(r.x + 5, r.y + r.height / 2));
		player.runScenario();
		assertEquals("right", player.gameState.variables.get("door"));
		assertEquals("You chose right.", lastText().text.toString());
	}

	@Test
	public void withSkipTextsShowWholeWithoutPausing() throws Exception {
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
		write("s.xml", "<scenario name=\"Saved\"><var name=\"hp\" value=\"7\"/><bgm src=\"theme.wav\" gain=\"-12\"/><sprite name=\"face\" src=\"face.png\"/>"
				+ "<scene name=\"one\"><layout><region name=\"r\" x=\"10\" y=\"100\" width=\"300\" height=\"90\"/></layout>"
				+ "<cut><textstream region=\"r\"><text>First<c/></text></textstream></cut>"
				+ "<cut><textstream region=\"r\"><text>Second<c/></text><text>Third<c/></text></textstream></cut></scene></scenario>");
		Files.copy(new File("bgm/theme.wav").toPath(), new File(dir, "theme.wav").toPath());
		Files.copy(new File("image/badge.png").toPath(), new File(dir, "face.png").toPath());
		open();
		player.runScenario();
		player.runScenario();
		assertEquals("Second", lastText().text.toString());
		File save = save();
		player.audio.stopAll();

		ScenarioPlayer loaded = open();
		loaded.loadScenario(save.toURI().toURL());
		assertEquals("7", loaded.gameState.variables.get("hp"));
		assertEquals(-12.0f, loaded.audio.wavPlayer.gainControl.getValue(), 0.01);
		assertEquals(1, ((LoadingAnimation) loaded.screen.frameCache.get("face")).frameCount);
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
		open().loadScenario(save.toURI().toURL());
		assertEquals(-40.0f, player.gameState.gain, 0);
		player.runScenario();
		assertTrue(player.isAwaitingInput());
	}

	@Test
	public void aHistoryVariableIsKeptForTheNextRun() throws Exception {
		play(1, "<cut><history name=\"seen\" value=\"yes\"/><var name=\"plain\" value=\"yes\"/></cut>");
		player.runScenario();
		String history = player.historyPath;

		ScenarioPlayer next = new ScenarioPlayer(null, new JTextArea(), null, null);
		next.historyPath = history;
		next.loadHistory();
		assertEquals("yes", next.gameState.variables.get("seen"));
		assertNull(next.gameState.variables.get("plain"));
	}
}
