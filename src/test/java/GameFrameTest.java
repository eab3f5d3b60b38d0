import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The battle on the tactics screen, on a 10x10 open map of one mech type, one weapon (range 4,
 * damage 50, sure to hit next to the target) and two pilots. Run from game/ (its sound/ folder).
 */
public class GameFrameTest {

	static GameFrame battle(UnitState... units) throws Exception {
		BattleMap map = new BattleMap(15, 15, new ConfigReader());
		BufferedImage tile = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
		map.tileTypes[0] = new ImageAverageColor();
		map.tileTypes[0].image = tile;
		map.tileTypes[0].computeAverageColor();
		map.overlayTypes[0] = map.tileTypes[0];
		map.mechTypes[0] = new FrameData();
		map.mechTypes[0].tileData.add(tile);
		map.mechTypes[0].move = 5;
		map.mechTypes[0].count = 10;
		map.weapons[0] = new FrameInfo();
		map.weapons[0].range = 4;
		map.weapons[0].energy = 50;
		map.weapons[0].ground = 100;
		for (int i = 0; i < 2; i++) {
			map.pilots[i] = new Weapon();
			map.pilots[i].type = "pilot" + i;
			map.pilots[i].notes = "0";
			map.pilots[i].accuracy = 20;
		}
		map.width = 10;
		map.height = 10;
		map.terrain = new int[100];
		map.buildings = new int[100];
		map.reachMap = new int[100];
		map.inRangeMap = new int[100];
		map.turn = 30;
		map.sound = "battle.wav";
		DataParser.soundPath = Environment.baseUrl + "sound/";
		map.units = units;
		map.saveData = new Hashtable();

		GameFrame game = new GameFrame();
		JFrame frame = new JFrame();
		game.initialize(frame, map, null, new ConfigReader());
		frame.getContentPane().add(game);
		frame.pack();
		frame.setVisible(true);
		return game;
	}

	/** side 0 is the player's; count is the wait before the unit is ready */
	static UnitState unit(int side, int x, int y, int count, float armor) {
		UnitState unit = new UnitState();
		unit.side = side;
		unit.pilot = side;
		unit.x = x;
		unit.y = y;
		unit.count = count;
		unit.armor = armor;
		unit.rightWeapon = 0;
		unit.rightRounds = 5;
		return unit;
	}

	@Test
	public void playerShootsLastEnemyDownAndTheResultGoesToTheScenario() throws Exception {
		final GameFrame game = battle(unit(0, 2, 2, 0, 100), unit(1, 3, 2, 5, 1));
		game.activate();
		game.updater.join();

		// the player's unit is up: Attack, Right, then a click on the enemy
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				game.actionDialog.attackButton.doClick();
				game.weaponDialog.rightButton.doClick();
				int x = (3 - game.state.scrollX) * 32 + 16;
				int y = (2 - game.state.scrollY) * 32 + 16;
				game.view.dispatchEvent(new MouseEvent(game.view, MouseEvent.MOUSE_RELEASED, 0, 0, x, y, 1, false));
			}
		});
		game.updater.join();

		assertEquals(4, game.state.gameState);
		assertEquals(4, game.state.units[0].rightRounds);
		assertEquals("complete", game.state.saveData.get("game"));
		assertEquals("1", game.state.saveData.get("count"));
		assertEquals("1", game.state.saveData.get("pilot0"));
	}

	@Test
	public void battleIsOverWhenTheTurnsRunOut() throws Exception {
		GameFrame game = battle(unit(0, 2, 2, 0, 100), unit(1, 8, 8, 5, 100));
		game.state.turn = 0;
		game.activate();
		game.updater.join();

		assertEquals(3, game.state.gameState);
		assertTrue(game.state.units[1].mech >= 0);
		assertEquals("over", game.state.saveData.get("game"));
		assertEquals("1", game.state.saveData.get("count"));

		// with no enemy found there is no target, and the preview is no hit
		game.state.units[1].mech = -1;
		game.state.findNearestEnemy();
		game.state.selectedWeapon = 0;
		assertEquals(0.0f, game.state.previewHitChance(), 0);
	}

	@Test
	public void enemyMovesIntoRangeAndFires() throws Exception {
		GameFrame game = battle(unit(0, 7, 5, 0, 1000), unit(1, 0, 5, 0, 100));
		game.activate();
		game.updater.join();

		// five move points take it four tiles, to the one tile both reachable and within range 4
		assertEquals(4, game.state.units[1].x);
		assertEquals(5, game.state.units[1].y);
		assertEquals(4, game.state.units[1].rightRounds);
		// then the player's unit is up again
		assertEquals(0, game.state.unitIndex);
		assertEquals(0, game.state.gameState);
	}
}
