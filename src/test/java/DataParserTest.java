/*
 * Reads the sample game data and maps through BattleMap the way the program does, then checks the
 * parsed values, a load and save round trip, and the handling of a bad map file. Each test gets a
 * fresh board from loadBoard, and any file a test writes goes to a temporary folder. Paths such as
 * data/map01.dat are relative, so they resolve against the working folder.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * DataParser through BattleMap as the program calls it; run from the game folder (game/).
 */
public class DataParserTest {

  /**
   * JUnit creates a new folder before each test and deletes it afterwards, so the saved maps never
   * land among the game's data files.
   */
  @Rule
  public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Each test calls this before loadMap, so every map is read onto a board whose pilots, mechs and
   * weapons come from the same data.
   */
  BattleMap loadBoard(){
    BattleMap board = new BattleMap(15, 15, new ConfigReader());
    board.loadData();
    return board;
  }

  /**
   * ISO-8859-1 maps each byte to exactly one char, so comparing two results compares the files
   * byte for byte, and no byte can fail to decode.
   */
  String read(File file) throws Exception{
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  // The platoon editor offers the pilots, mechs and weapons that data/00.dat lists.
  @Test
  public void dataFileFillsPilotsMechsAndWeapons(){
    BattleMap board = loadBoard();

    assertEquals("Aoi", board.pilots[0].name);
    assertEquals("pilot1", board.pilots[0].type);
    assertEquals(0, board.pilots[0].index);
    assertEquals(1, board.pilots[0].detail.frameCount);
    assertEquals(10.0f, board.pilots[0].accuracy, 0.0f);
    assertEquals(10.0f, board.pilots[0].strength, 0.0f);

    assertEquals("Tank", board.mechTypes[1].label);
    assertEquals(0, board.mechTypes[1].layer);
    assertEquals(9.0f, board.mechTypes[1].move, 0.0f);
    assertEquals(150.0f, board.mechTypes[1].armor, 0.0f);
    assertEquals(12, board.mechTypes[1].count);
    assertEquals(48, board.mechTypes[1].tileData.height);

    // Weapon 4 is a melee weapon with 99 rounds, and weapon 5 is a rear-mounted missile whose
    // sound path ends in sound/missile.wav.
    FrameInfo fist = board.weapons[4];
    assertEquals("Fist", fist.name);
    assertEquals(1, fist.mech);
    assertTrue(fist.melee);
    assertFalse(fist.missile);
    assertFalse(fist.back);
    assertEquals(99, fist.rounds);
    assertEquals(15.0f, fist.armor, 0.0f);
    FrameInfo rocket = board.weapons[5];
    assertTrue(rocket.missile);
    assertTrue(rocket.back);
    assertTrue(rocket.sound.toString().endsWith("/sound/missile.wav"));

    assertEquals(10.0f, board.tileTypes[2].elevation, 0.0f);
    assertEquals(1.0f, board.overlayTypes[2].cover, 0.0f);
    assertEquals(3, board.targetMarker.frameCount);
  }

  // Load reads a map file, Save writes it, Load of that gives the same map and units again.
  @Test
  public void savedMapLoadsBackUnchanged() throws Exception{
    BattleMap board = loadBoard();
    File map = new File("data/map01.dat");
    board.loadMap(map.toURI().toURL());
    // The map is 20 by 20 tiles, so the reach grid has 400 cells.
    assertEquals(20*20, board.reachMap.length);
    assertEquals(BattleMap.maxUnits, board.units.length);
    assertEquals(1, board.units[2].side);
    assertEquals(-1, board.units[2].leftWeapon);
    assertTrue(board.units[0].headquarter);
    File first = folder.newFile("first.dat");
    board.saveUnits(first);
    // The saved text must equal the file it was loaded from, not merely be loadable.
    assertEquals(read(map), read(first));

    // A second pass from a fresh board checks that a file written by saveUnits loads and saves to
    // the same text again.
    BattleMap again = loadBoard();
    again.loadMap(first.toURI().toURL());
    File second = folder.newFile("second.dat");
    again.saveUnits(second);
    assertEquals(read(first), read(second));
  }

  // A syntax error is printed with its line and column, and loading goes on without throwing.
  @Test
  public void syntaxErrorIsPrintedWithItsPlace() throws Exception{
    File bad = folder.newFile("bad.dat");
    Files.write(bad.toPath(), "map{\n  name \"x\"\n  width twenty\n}\n".getBytes(StandardCharsets.US_ASCII));
    BattleMap board = loadBoard();

    // The stream is restored in finally, so later tests print to the console even if loadMap
    // throws.
    PrintStream err = System.err;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setErr(new PrintStream(printed, true));
    try {
      board.loadMap(bad.toURI().toURL());
    } finally {
      System.setErr(err);
    }
    assertTrue(printed.toString().contains("ParseException"));
    assertTrue(printed.toString().contains("\"twenty\" at line 3, column 9"));
    // The name read before the bad line stays set.
    assertEquals("x", board.mapName);
  }
}
