/*
 * Parses the game's brace-structured text into the tables and fields of a BattleMap, holding one
 * token of lookahead in token. next() advances, expect checks a kind and advances, and the read
 * helpers each take one value token. Each section or entry reader loops keyword by keyword until
 * its closing brace and consumes that brace itself, so its caller always resumes on the following
 * token. File names are appended as text to the static path prefixes before becoming URLs, so each
 * prefix must be URL text that a name can directly follow. Syntax errors become a ParseException
 * carrying the token's line and column, while image and URL failures are printed and leave null.
 */
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

import javax.imageio.ImageIO;

/**
 * Reads data/00.dat (terrain, buildings, mechs, weapons, pilots, shot and explosion images) and
 * map files (map{...} and unit{...} as TileMap.writeTo and BattleMap.writeUnits write them) into
 * a BattleMap. A file is a list of sections in any order; NN{...} inside a section is entry NN.
 * The lexer is static, so it is built once and every later input goes through reInit.
 */
public class DataParser implements ParserConstants {
  /**
   * Prefix for terrain and building images.
   */
  static String terraPath;
  /**
   * Prefix for the mechanics' map sprites and for the fireball and explosion images.
   */
  static String unitPath;
  /**
   * Prefix for the pilots' animations.
   */
  static String pilotPath;
  /**
   * Prefix for the body and arm images of mechanics and weapons.
   */
  static String mechPath;
  /**
   * Prefix for weapon sounds; GameFrame also resolves the map's sound against it.
   */
  static String soundPath;

  /**
   * Shared by every DataParser and null until the first one is constructed.
   */
  static CharStreamBuffer stream = null;
  static TokenManager tokens = null;

  /**
   * Set only by next(); parseFile primes it before looking at any section.
   */
  Token token;                                 // The token being looked at

  /**
   * The first construction builds the lexer over reader, and every later one re-points that same
   * lexer at the new reader.
   */
  DataParser(Reader reader){
    if (stream == null){
      stream = new CharStreamBuffer(reader);
      tokens = new TokenManager(stream);
    } else {
      read(reader);
    }
  }

  // Switches the shared lexer to a new input
  void read(Reader reader){
    stream.reInit(reader);
    // reInit is called on the class, so the token manager's state is static and every parser
    // shares it.
    TokenManager.reInit(stream);
  }

  // Reads the list of data (data/00.dat) into the map
  void parseMap(BattleMap map) throws ParseException{
    // Reads from the reader given to the constructor or to the last read call.
    parseFile(map);
  }

  // Reads a map file; a syntax error is printed and the map keeps what was read before it
  void load(URL url, BattleMap map){
    try {
      // JISAutoDetect is the Java charset that detects the Japanese encodings (Shift_JIS, EUC-JP,
      // ISO-2022-JP) from the bytes.
      read(new InputStreamReader(url.openStream(), "JISAutoDetect"));
      parseFile(map);
    } catch (ParseException parseError){
      System.err.println("Failed to parse " + url + " : " + parseError.getMessage());
      parseError.printStackTrace();
    } catch (IOException ex){
      ex.printStackTrace();
    }
  }

  // Sections

  private void parseFile(BattleMap map) throws ParseException{
    // A file without a unit section leaves no units on the map.
    map.units = new UnitState[BattleMap.maxUnits];
    // Primes the lookahead; an empty input is EOF at once and leaves only the cleared unit table.
    next();
    while (token.kind != EOF){
      switch (token.kind){
      case TERRAIN:
      case BUILDING:
      case MECHANIC:
      case WEAPON:
      case PILOT:
      case UNIT:
        // Remembered so that readEntry knows which table the following NN{...} entries fill.
        int section = token.kind;
        next();
        expect(LBRACE);
        while (token.kind != RBRACE){
          // NN is used as an array index as it stands, so it must lie within the length of that
          // section's table.
          int index = readInt();
          expect(LBRACE);
          // readEntry consumes through the entry's closing brace, so the loop next sees another NN
          // or the section's closing brace.
          readEntry(map, section, index);
        }
        next();
        break;
      case FIREBALL:
        next();
        // The fireball takes a bare string, with no braces.
        map.pathOverlay.tileImage = readImage(unitPath + readString());
        break;
      case EXPLOSION:
        next();
        loadAnimation(map.targetMarker, unitPath + readString());
        break;
      case MAP:
        next();
        expect(LBRACE);
        // readMapBody consumes the closing brace itself, so no further next() is needed here.
        readMapBody(map);
        break;
      default:
        throw error("a section");
      }
    }
  }

  // Entry NN{...} of a section goes to the section's table at NN
  private void readEntry(BattleMap map, int section, int index) throws ParseException{
    switch (section){
    case TERRAIN:
      map.tileTypes[index] = readTerrain();
      break;
    case BUILDING:
      map.overlayTypes[index] = readBuilding();
      break;
    case MECHANIC:
      map.mechTypes[index] = readMechanic();
      break;
    case WEAPON:
      map.weapons[index] = readWeapon();
      break;
    case PILOT:
      map.pilots[index] = readPilot();
      break;
    default:
      // parseFile passes only the six section kinds, so the default case receives UNIT.
      map.units[index] = readUnit();
    }
  }

  // terrain entry: gif, height
  private ImageAverageColor readTerrain() throws ParseException{
    ImageAverageColor tile = new ImageAverageColor();
    while (token.kind != RBRACE){
      switch (token.kind){
      case GIF:
        next();
        // A repeated field simply overwrites the earlier value; a field that is absent keeps
        // ImageAverageColor's default.
        tile.loadImage(toUrl(terraPath + readString()));
        break;
      case HEIGHT:
        next();
        tile.elevation = readFloat();
        break;
      default:
        throw error("a terrain field");
      }
    }
    next();
    return tile;
  }

  // building entry: gif, density
  private ImageAverageColor readBuilding() throws ParseException{
    ImageAverageColor tile = new ImageAverageColor();
    while (token.kind != RBRACE){
      switch (token.kind){
      case GIF:
        next();
        tile.loadImage(toUrl(terraPath + readString()));
        break;
      case DENSITY:
        next();
        tile.cover = readFloat();
        break;
      default:
        throw error("a building field");
      }
    }
    // Steps past the entry's closing brace.
    next();
    return tile;
  }

  // mechanic entry: name, gif (map sprite), body, rarm, larm, move, armor, maneuver, count
  private FrameData readMechanic() throws ParseException{
    FrameData mech = new FrameData();
    mech.layer = 0;                            // Selectable
    while (token.kind != RBRACE){
      switch (token.kind){
      case NAME:
        next();
        mech.label = readString();
        break;
      case GIF:
        next();
        // The map sprite can be animated, so it goes through loadAnimation, while the body and
        // arms are single images.
        loadAnimation(mech.tileData, unitPath + readString());
        break;
      case BODY:
        next();
        mech.image = readImage(mechPath + readString());
        break;
      case RARM:
        next();
        mech.rightArmImage = readImage(mechPath + readString());
        break;
      case LARM:
        next();
        mech.leftArmImage = readImage(mechPath + readString());
        break;
      case MOVE:
        next();
        mech.move = readFloat();
        break;
      case ARMOR:
        next();
        mech.armor = readFloat();
        break;
      case MANEUVER:
        next();
        mech.maneuver = readFloat();
        break;
      case COUNT:
        next();
        mech.count = readInt();
        break;
      default:
        throw error("a mechanic field");
      }
    }
    next();
    return mech;
  }

  // weapon entry: name, mech, type, location, range, energy, ground, air, weight, armor, count,
  // rarm, larm, body, sound
  private FrameInfo readWeapon() throws ParseException{
    FrameInfo weapon = new FrameInfo();
    weapon.index = 0;                          // Offered
    while (token.kind != RBRACE){
      switch (token.kind){
      case NAME:
        next();
        weapon.name = readString();
        break;
      case MECH:
        next();
        weapon.mech = readInt();
        break;
      case TYPE:
        next();
        // Missiles fly over cover; hand and blade weapons add the pilot's strength.
        if (token.kind == MISSILE){
          weapon.missile = true;
        } else if ((token.kind == HAND) || (token.kind == BLADE)){
          weapon.melee = true;
        } else if (token.kind != GUN){
          throw error("hand, gun, missile or blade");
        }
        next();
        break;
      case LOCATION:
        next();
        // Only back is recorded; right and left are accepted but leave the weapon unchanged.
        if (token.kind == BACK){
          weapon.back = true;
        } else if ((token.kind != RIGHT) && (token.kind != LEFT)){
          throw error("right, left or back");
        }
        next();
        break;
      case RANGE:
        next();
        weapon.range = readFloat();
        break;
      case ENERGY:
        next();
        weapon.energy = readFloat();
        break;
      case GROUND:
        next();
        weapon.ground = readFloat();
        break;
      case AIR:
        next();
        weapon.air = readFloat();
        break;
      case WEIGHT:
        next();
        weapon.weight = readFloat();
        break;
      case ARMOR:
        next();
        weapon.armor = readFloat();
        break;
      case COUNT:
        next();
        weapon.rounds = readInt();
        break;
      case RARM:
      // Right-arm and body pictures share the image field, and only the left arm has its own.
      case BODY:
        next();
        weapon.image = readImage(mechPath + readString());
        break;
      case LARM:
        next();
        weapon.leftArmImage = readImage(mechPath + readString());
        break;
      case SOUND:
        next();
        weapon.sound = toUrl(soundPath + readString());
        break;
      default:
        throw error("a weapon field");
      }
    }
    next();
    return weapon;
  }

  // pilot entry: name, name2, gif, accuracy, agility, defence, luck, strength
  private Weapon readPilot() throws ParseException{
    Weapon pilot = new Weapon();
    pilot.index = 0;                           // Offered
    while (token.kind != RBRACE){
      switch (token.kind){
      case NAME:
        next();
        pilot.name = readString();
        break;
      case NAME2:
        next();
        pilot.type = readString();             // Key in the saved variables
        break;
      case GIF:
        next();
        // Frames of the pilot's animation are loaded into the pilot's detail image.
        loadAnimation(pilot.detail, pilotPath + readString());
        break;
      case ACCURACY:
        next();
        pilot.accuracy = readFloat();
        break;
      case AGILITY:
        next();
        pilot.agility = readFloat();
        break;
      case DEFENCE:
        next();
        pilot.defence = readFloat();
        break;
      case LUCK:
        next();
        pilot.luck = readFloat();
        break;
      case STRENGTH:
        next();
        pilot.strength = readFloat();
        break;
      default:
        throw error("a pilot field");
      }
    }
    next();
    return pilot;
  }

  // map{...}: the fields TileMap.writeTo writes
  private void readMapBody(BattleMap map) throws ParseException{
    while (token.kind != RBRACE){
      switch (token.kind){
      case NAME:
        next();
        map.mapName = readString();
        break;
      case COUNT:
        next();
        map.count = readInt();
        break;
      case TURN:
        next();
        map.turn = readInt();
        break;
      case I_KEYWORD:
        next();
        map.unitIndex = readInt();
        break;
      case WIDTH:
        next();
        map.width = readInt();
        break;
      case HEIGHT:
        next();
        map.height = readInt();
        break;
      case TERRA:
        next();
        // The list is taken at whatever length it has; it is not checked against width times
        // height.
        map.terrain = readIntList();
        break;
      case BUIL:
        next();
        map.buildings = readIntList();
        break;
      case LAND:
        next();
        map.landData = readIntList();
        break;
      case SOUND:
        next();
        map.sound = readWord();
        break;
      case PLATOON:
        next();
        map.platoon = readWord();
        break;
      case GAIN:
        next();
        map.gain = readFloat();
        break;
      default:
        throw error("a map field");
      }
    }
    next();
    // Sized from whatever width and height the map holds once the body is read; for example, 20 by
    // 15 gives 300 entries in each of these two arrays.
    map.reachMap = new int[map.width*map.height];
    map.inRangeMap = new int[map.width*map.height];
  }

  // unit entry: the fields BattleMap.writeUnits writes
  private UnitState readUnit() throws ParseException{
    // Any field the entry leaves out keeps UnitState's default.
    UnitState unit = new UnitState();
    while (token.kind != RBRACE){
      switch (token.kind){
      case MECH:
        next();
        unit.mech = readInt();
        break;
      case COORD_X:
        next();
        unit.x = readInt();
        break;
      case COORD_Y:
        next();
        unit.y = readInt();
        break;
      case ARMOR:
        next();
        unit.armor = readFloat();
        break;
      case COUNT:
        next();
        unit.count = readInt();
        break;
      // Right, left and back are nested blocks that each accept type, rest and armor in any order.
      case RIGHT:
        next();
        expect(LBRACE);
        while (token.kind != RBRACE){
          switch (token.kind){
          case TYPE:
            next();
            unit.rightWeapon = readInt();
            break;
          case REST:
            next();
            unit.rightRounds = readInt();
            break;
          case ARMOR:
            next();
            unit.rightArmor = readFloat();
            break;
          default:
            throw error("type, rest or armor");
          }
        }
        next();
        break;
      case LEFT:
        next();
        expect(LBRACE);
        while (token.kind != RBRACE){
          switch (token.kind){
          case TYPE:
            next();
            unit.leftWeapon = readInt();
            break;
          case REST:
            next();
            unit.leftRounds = readInt();
            break;
          case ARMOR:
            next();
            unit.leftArmor = readFloat();
            break;
          default:
            throw error("type, rest or armor");
          }
        }
        next();
        break;
      case BACK:
        next();
        expect(LBRACE);
        while (token.kind != RBRACE){
          switch (token.kind){
          case TYPE:
            next();
            unit.backWeapon = readInt();
            break;
          case REST:
            next();
            unit.backRounds = readInt();
            break;
          case ARMOR:
            next();
            unit.backArmor = readFloat();
            break;
          default:
            throw error("type, rest or armor");
          }
        }
        next();
        break;
      case PILOT:
        next();
        unit.pilot = readInt();
        break;
      case BELONG:
        next();
        unit.side = readInt();
        break;
      case THINK:
        next();
        unit.level = readInt();
        break;
      case HEADQUARTER:
        next();
        // The headquarter keyword must be followed by a quoted label.
        unit.headquarter = true;
        unit.label = readString();
        break;
      default:
        throw error("a unit field");
      }
    }
    next();
    return unit;
  }

  // Tokens

  private static final int LBRACE = LETTER + 1;
  private static final int RBRACE = LETTER + 2;

  private void next(){
    token = TokenManager.getNextToken();
  }

  private void expect(int kind) throws ParseException{
    if (token.kind != kind){
      // The message names the expected kind by its tokenImage text.
      throw error(tokenImage[kind]);
    }
    next();
  }

  private ParseException error(String expected){
    // At EOF there is no text to quote, so the EOF image is reported instead.
    String found = (token.kind == EOF) ? tokenImage[EOF] : "\"" + token.text + "\"";
    return new ParseException("Encountered " + found + " at line " + token.beginLine +
                              ", column " + token.beginColumn + ". Was expecting " + expected + ".");
  }

  private int readInt() throws ParseException{
    if (token.kind != INTEGER_LITERAL){
      throw error("an integer");
    }
    // Integer.parseInt works on the token text, so a literal beyond int range throws
    // NumberFormatException rather than ParseException.
    int value = Integer.parseInt(token.text);
    next();
    return value;
  }

  private float readFloat() throws ParseException{
    if ((token.kind != INTEGER_LITERAL) && (token.kind != FLOATING_POINT_LITERAL)){
      throw error("a number");
    }
    // Integer literals are accepted as well, so "3" reads as 3.0.
    float value = Float.parseFloat(token.text);
    next();
    return value;
  }

  // A quoted string, without its quotes
  private String readString() throws ParseException{
    if (token.kind != STRING_LITERAL){
      throw error("a string");
    }
    // Drops the first and last characters only, so "a.gif" in quotes becomes a.gif, and no escapes
    // are processed.
    String value = token.text.substring(1, token.text.length() - 1);
    next();
    return value;
  }

  // The map's sound and platoon are written without quotes: any one token stands for itself.
  private String readWord() throws ParseException{
    // Braces and EOF are refused so that a missing value cannot swallow the structure around it.
    if ((token.kind == EOF) || (token.kind == LBRACE) || (token.kind == RBRACE)){
      throw error("a name");
    }
    if (token.kind == STRING_LITERAL){
      return readString();
    }
    // Any other token, such as a bare word or a number, is kept as its raw text.
    String value = token.text;
    next();
    return value;
  }

  // { n n ... }
  private int[] readIntList() throws ParseException{
    expect(LBRACE);
    // Capacity doubles from 16 as needed; 40 values grow it to 32 and then 64 before being trimmed
    // to 40.
    int[] values = new int[16];
    int size = 0;
    while (token.kind != RBRACE){
      if (size == values.length){
        int[] grown = new int[size*2];
        System.arraycopy(values, 0, grown, 0, size);
        values = grown;
      }
      values[size++] = readInt();
    }
    next();
    // Returns an array of exactly size entries, so empty braces give a zero-length array.
    int[] result = new int[size];
    System.arraycopy(values, 0, result, 0, size);
    return result;
  }

  // Images

  private static URL toUrl(String path){
    try {
      // MalformedURLException is an IOException, so a bad path is caught and yields null.
      return new URL(path);
    } catch (IOException ex){
      ex.printStackTrace();
      return null;
    }
  }

  private static BufferedImage readImage(String path){
    try {
      // ImageIO.read also returns null when no installed reader can decode the data.
      return ImageIO.read(new URL(path));
    } catch (IOException ex){
      ex.printStackTrace();
      return null;
    }
  }

  // A gif may hold several frames; any other image is one frame.
  private static void loadAnimation(AnimatedImage animation, String path){
    // The suffix check is case-sensitive, so a file ending in .GIF is loaded as a single frame.
    if (path.endsWith(".gif")){
      animation.loadFrames(toUrl(path));
    } else {
      animation.loadImage(toUrl(path));
    }
  }
}
