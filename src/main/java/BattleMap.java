import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Random;
import java.util.Stack;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class BattleMap extends TileMap{
  static int maxMechTypes= 64;
  static int maxUnits= 255 + 1;
  static int maxPilots= 255 + 1;
  static int maxWeapons= 128;
  static URL gameUrl = Environment.baseUrl;
  static DataParser dataParser = null;

  FrameData[] mechTypes = new FrameData[maxMechTypes];
  UnitState[] units;
  Weapon[] pilots = new Weapon[maxPilots];
  FrameInfo[] weapons = new FrameInfo[maxWeapons];

  SpritePath pathOverlay= new SpritePath();
  UrlAnimation targetMarker= new UrlAnimation();

  URL mapUrl;
  int gameState;                               // 3= game over, 4= scenario complete
  int movePoints;           // Maximum reachable tile distance for selected unit
  int bestX, bestY;         // Best "attack from" position

  Stack pathStack;                             // Points visited by markReachable
  boolean pathFound;                           // Stops the recursion once set
  boolean bestFound;                           // Set once a better attack position is found
  boolean attacking;                           // Set when the target fires back
  int attackWeapon;                            // Weapon the target fires back with
  String command;                              // Name of the selected weapon mount

  int selectedWeapon;                          // The weapon to use for attacking
  int targetIndex;                             // Index of the target unit, or units.length for none
  float distance;                              // Distance to current target
  float hitChance;                             // Current chance to hit
  float weaponRange;
  float firstHitDistance;                      // Used for computing LOS
  Random random;

  Hashtable saveData;                          // Map of pilot info, used when loading and saving
  DataLoader loaderThread;

  Font font;
  int fontSize;
  String rightCommand;
  String leftCommand;
  String backCommand;

  // Initialization routines

  BattleMap(int width, int height, ConfigReader config){
    super(width, height);
    targetMarker.frameIndex = -1;
    random = new Random();
    gameState = 0;
    saveData = null;
    loaderThread = null;
    fontSize = 10;
    font = new Font("Monospaced", Font.PLAIN, fontSize);
    dataParser = null;

    // These are overrideable text menu values.
    rightCommand = config.getWeaponValue("right", "Right");
    leftCommand = config.getWeaponValue("left", "Left");
    backCommand = config.getWeaponValue("back", "Back");
  }

  void startLoad(){
    // Waits for the previous loader, so two loaders started here never run loadData at the same
    // time.
    if (loaderThread != null){
      try {
        loaderThread.join();
      } catch (InterruptedException ex){
        ex.printStackTrace();
      }
    }
    loaderThread = new DataLoader(this);
    loaderThread.start();
  }

  // Creates the list parser on first use, otherwise rereads the list
  void loadData(){
    try {
      URL url = new URL(BattleMap.gameUrl, "./data/00.dat");
      InputStreamReader raw = new InputStreamReader(url.openStream(), "JISAutoDetect");

      // The first load builds the parser and sets the shared resource paths. Later loads only
      // reread the list.
      if (dataParser == null){
        dataParser = new DataParser(raw);
        DataParser.terraPath = BattleMap.gameUrl.toString() + "terra/";
        DataParser.unitPath = BattleMap.gameUrl.toString() + "unit/";
        DataParser.pilotPath = BattleMap.gameUrl.toString() + "pilot/";
        DataParser.mechPath = BattleMap.gameUrl.toString() + "unit/";
        DataParser.soundPath = BattleMap.gameUrl.toString() + "sound/";
      } else {
        dataParser.read(raw);
      }
      dataParser.parseMap(this);
    } catch (ParseException parseError){
      System.err.println("Failed to parse : " + parseError.getMessage());
      parseError.printStackTrace();
    } catch (IOException ex){
      ex.printStackTrace();
    }
  }

  void saveState(){
    if (saveData == null){
      return;
    }
    for (int ii= 0; ii < pilots.length; ii++){
      if ((pilots[ii] != null) && (pilots[ii].type != null) &&
          (pilots[ii].notes != null)){
        saveData.put(pilots[ii].type, pilots[ii].notes);
      }
    }
    // The turn count is saved as a string. States other than 3 and 4 leave any earlier "game"
    // entry as it was.
    saveData.put("count", Integer.toString(count));

    if (gameState == 3){
      saveData.put("game", "over");
    } else if (gameState == 4){
      saveData.put("game", "complete");
    }
  }

  // Sets up the next scenario.
  void parseScenario(Node node){
    NamedNodeMap attrs= node.getAttributes();
    if (attrs != null){
      Node item = attrs.getNamedItem("map");
      if (item != null){
        String mapName = item.getNodeValue();
        try {
          loadMap(new URL(gameUrl, mapName));
        } catch (MalformedURLException ex){
          ex.printStackTrace();
        }
      }
      // Load the turn count
      item = attrs.getNamedItem("turn");
      if (item != null){
        // This will throw an exception if it's bad format
        turn = Integer.parseInt(item.getNodeValue());
      } else {
        // A scenario without a turn attribute gets 30 turns. A bad number throws
        // NumberFormatException out of this method.
        turn = 30;
      }
    }

    // Parse the pilotlist and mechlist.
    // While we're reading these, set all of the current mechs
    // and pilots to unused, then enable the selected ones.
    NodeList nodes= node.getChildNodes();
    // This local count hides the inherited turn counter field of the same name.
    int count= nodes.getLength();
    for (int ii= 0; ii < count; ii++){
      Node item= nodes.item(ii);
      String name= item.getNodeName();

      if (name.equals("pilotlist")){
        parsePilotList(item);
      }
      if (name.equals("mechlist")){
        parseMechList(item);
      }
      // Other child nodes are ignored
    }
  }

  void parsePilotList(Node node){
    String mode = null;
    NamedNodeMap attrs= node.getAttributes();
    if (attrs != null){
      Node attr= attrs.getNamedItem("state");
      if (attr != null){
        mode = attr.getNodeValue();
      }
    }
    for (int ii= 0; ii < pilots.length; ii++){
      if (pilots[ii] == null){
        continue;
      }
      if (mode != null){
        if (mode.equals("load")){
          // Pilots absent from saveData get null notes. saveState then skips them and tryAttack
          // does not count their kills.
          pilots[ii].notes = (String)saveData.get(pilots[ii].type);
        } else {
          // Any other state resets the history
          pilots[ii].notes = "0";
        }
      } else {
        // No state given, wipe the pilot history
        pilots[ii].notes = "0";
      }
      // index 0 means used and -1 means unused. Only used pilots are reset, so any other value
      // survives the reload.
      if (pilots[ii].index == 0){
        pilots[ii].index = -1;             // Mark it unused
      }
    }

    NodeList nodes= node.getChildNodes();
    int count= nodes.getLength();
    for (int ii= 0; ii < count; ii++){
      Node item= nodes.item(ii);
      String name= item.getNodeName();

      if (name.equals("pilot")){
        parsePilot(item);
      }
    }
  }

  // Marks the named pilot as used; unknown names are ignored.
  void parsePilot(Node node){
    NamedNodeMap attrs= node.getAttributes();
    if (attrs != null){
      Node attr= attrs.getNamedItem("name");
      if (attr!= null){
        String value= attr.getNodeValue();
        for (int ii= 0; ii < pilots.length; ii++){
          if (pilots[ii] != null){
            // Matches on either name or type and marks every match. There is no break.
            if (value.equals(pilots[ii].name) ||
                value.equals(pilots[ii].type)){
              pilots[ii].index = 0;        // Mark the pilots as used
            }
          }
        }
      }
    }
  }

  // Marks all selected mech types unused, then enables the listed ones
  void parseMechList(Node node){
    for (int ii= 0; ii < mechTypes.length; ii++){
      if (mechTypes[ii] == null){
        continue;
      }
      if (mechTypes[ii].layer == 0){
        mechTypes[ii].layer = -1;          // Mark the mech type unselected
      }
    }

    NodeList list= node.getChildNodes();
    int count= list.getLength();
    for (int ii= 0; ii < count; ii++){
      Node item= list.item(ii);
      String name= item.getNodeName();
      if (name.equals("mech")){
        parseMech(item);
      }
    }
  }

  // Marks the named mech type as used and enables its listed weapons.
  void parseMech(Node node){
    int ref= -1;
    NamedNodeMap attrs= node.getAttributes();
    if (attrs != null){
      Node attr= attrs.getNamedItem("name");
      if (attr!= null){
        String value= attr.getNodeValue();

        for (ref= 0; ref < mechTypes.length; ref++){
          if (mechTypes[ref] == null){
            continue;
          }
          // Only types still unselected can match. A repeated label in the list therefore selects
          // the next unselected type with that label.
          if (mechTypes[ref].layer < 0){
            if (value.equals(mechTypes[ref].label)){
              mechTypes[ref].layer = 0;
              break;
            }
          }
        }
      }
    }
    if (ref < 0){
      return;
    }

    // Mark all of the associated weapons as unused
    for (int ii= 0; ii < weapons.length; ii++){
      if (weapons[ii] == null){
        continue;
      }
      if (weapons[ii].index == 0){
        // A weapon's mech holds the index of the mech type it belongs to. Only weapons enabled
        // for this type are disabled here.
        if (weapons[ii].mech == ref){
          weapons[ii].index = -1;
        }
      }
    }

    // Enable the mentioned weapons for this mech
    NodeList list= node.getChildNodes();
    int count= list.getLength();
    for (int ii= 0; ii < count; ii++){
      Node item= list.item(ii);
      String name= item.getNodeName();
      if (name.equals("weapon")){
        parseWeapon(item, ref);
      }
    }
  }

  void parseWeapon(Node item, int ref){
    NamedNodeMap attrs= item.getAttributes();
    if (attrs != null){
      Node attr= attrs.getNamedItem("name");
      if (attr!= null){
        String wname= attr.getNodeValue();
        for (int zz= 0; zz < weapons.length; zz++){
          if (weapons[zz] == null){
            continue;
          }
          if (weapons[zz].mech != ref){
            continue;
          }
          if (wname.equals(weapons[zz].name)){
            weapons[zz].index= 0;          // Enable it for this mech
          }
        }
      }
    }
  }

  // Waits for the loader thread, then loads the given map
  public void loadMap(URL url){
    if (loaderThread != null){
      try {
        loaderThread.join();
      } catch (InterruptedException ex){
        ex.printStackTrace();
      }
    }
    // dataParser is static and shared by every BattleMap. The constructor clears it, so the next
    // loadData builds it again.
    dataParser.load(url, this);
  }

  // Save the current state of the units in the arena
  public void saveUnits(File file){
    FileOutputStream fos;

    try {
      // The map is written before the units, both in Shift_JIS.
      fos = new FileOutputStream(file);
      PrintStream ps = new PrintStream(fos, false, "Shift_JIS");
      writeTo(ps);
      ps.flush();
      writeUnits(ps);
      ps.flush();

      ps.close();
    } catch (IOException ex){
      ex.printStackTrace();
    }
  }

  // Animation and actions

  // Checks whether the target can fire one of its weapons back.
  void chooseAttack(){
    attacking= false;
    attackWeapon= -1;

    float margin= 0.20f;

    // A selected weapon without the missile flag never draws return fire.
    if (!weapons[selectedWeapon].missile){       // Check the weapon flag
      return;
    }
    if (targetIndex == units.length){
      return;
    }

    // Return fire tries the mounts in the order right, left, back, and only weapons with air
    // above 1 qualify. The mount fires when air plus the defender's pilot accuracy minus 0.20 beats
    // a roll of 0-100. The first mount that passes uses one round.
    if ((units[targetIndex].rightWeapon >= 0) &&
        (units[targetIndex].rightRounds > 0) &&
        (weapons[units[targetIndex].rightWeapon].air > 1.0f) &&
        ((weapons[units[targetIndex].rightWeapon].air + pilots[units[targetIndex].pilot].accuracy -
          margin) > (random.nextFloat()*100.0f))){
      units[targetIndex].rightRounds--;
      attacking= true;
      attackWeapon= units[targetIndex].rightWeapon;

    } else if ((units[targetIndex].leftWeapon >= 0) &&
               (units[targetIndex].leftRounds > 0) &&
               (weapons[units[targetIndex].leftWeapon].air > 1.0f) &&
               ((weapons[units[targetIndex].leftWeapon].air +
                 pilots[units[targetIndex].pilot].accuracy -
                 margin) > (random.nextFloat()*100.0f))){
      units[targetIndex].leftRounds--;
      attacking= true;
      attackWeapon= units[targetIndex].leftWeapon;

    } else if ((units[targetIndex].backWeapon >= 0) &&
               (units[targetIndex].backRounds > 0) &&
               (weapons[units[targetIndex].backWeapon].air > 1.0f) &&
               ((weapons[units[targetIndex].backWeapon].air + pilots[units[targetIndex].pilot].accuracy -
                 margin) > (random.nextFloat()*100.0f))){
      units[targetIndex].backRounds--;
      attacking= true;
      attackWeapon= units[targetIndex].backWeapon;
    }
    if (attacking){
      // Return fire pulls the range in by 3 tiles, but never below 1.
      distance -= 3.0f;
      if (distance < 1.0f){
        distance= 1.0f;
      }
    }
  }

  boolean tryAttack(){
    if (targetIndex == units.length){
      return false;
    }

    if (random.nextFloat() < hitChance){
      float strength = 0.0f;
      if (weapons[selectedWeapon].melee){
        strength = pilots[units[unitIndex].pilot].strength;
      }

      // Damage is scaled by a random share of the pilots' skill difference
      if (units[targetIndex].decay(weapons[selectedWeapon].energy *
                                   (1.0f + (pilots[units[unitIndex].pilot].luck + strength -
                                            pilots[units[targetIndex].pilot].luck -
                                            pilots[units[targetIndex].pilot].defence) *
                                           random.nextFloat() / 100.0f))){
        pilots[units[targetIndex].pilot].notes = "down";   // Mark on the defending pilot
        // Kills are kept in notes as a decimal string. A pilot marked "down", or one with null
        // notes, is not counted. Notes that do not parse are reported and left unchanged.
        String notes = pilots[units[unitIndex].pilot].notes;// Notes on the attacking pilot
        if ((notes != null) && !notes.equals("down")){
          try {
            // Count the kill for the attacking pilot
            int kills = Integer.parseInt(notes);
            kills++;
            pilots[units[unitIndex].pilot].notes = Integer.toString(kills);
          } catch (NumberFormatException ex){
            ex.printStackTrace();
          }
        }

        return true;
      }
    }
    return false;
  }

  URL getWeaponUrl(){
    return weapons[selectedWeapon].sound;
  }

  BufferedImage getLeftImage(UnitState unit){
    if (unit.leftWeapon < 0){
      return mechTypes[unit.mech].leftArmImage;
    } else {
      return weapons[unit.leftWeapon].leftArmImage;
    }
  }

  BufferedImage getBackImage(UnitState unit){
    if (unit.backWeapon < 0){
      return mechTypes[unit.mech].image;
    } else {
      return weapons[unit.backWeapon].image;
    }
  }

  BufferedImage getRightImage(UnitState unit){
    if (unit.rightWeapon < 0){
      return mechTypes[unit.mech].rightArmImage;
    } else {
      return weapons[unit.rightWeapon].image;
    }
  }

  BufferedImage getLeftImage(int index){
    if (units[index].leftWeapon < 0){
      return mechTypes[units[index].mech].leftArmImage;
    } else {
      return weapons[units[index].leftWeapon].leftArmImage;
    }
  }

  BufferedImage getBackImage(int index){
    if (units[index].backWeapon < 0){
      return mechTypes[units[index].mech].image;
    } else {
      return weapons[units[index].backWeapon].image;
    }
  }

  BufferedImage getRightImage(int index){
    if (units[index].rightWeapon < 0){
      return mechTypes[units[index].mech].rightArmImage;
    } else {
      return weapons[units[index].rightWeapon].image;
    }
  }

  Weapon getPilot(int index){
    return pilots[units[index].pilot];
  }

  // This sets the hitChance field as well as returning it, for convenience.
  float previewHitChance(){
    if (targetIndex >= 0 && targetIndex < units.length && selectedWeapon >= 0){
      return computeMoveHitChance(targetIndex, units[targetIndex].x, units[targetIndex].y);
    }
    hitChance= 0.0f;
    return hitChance;
  }

  float computeMoveHitChance(int index, int tx, int ty){
    float xdist, ydist, cover;

    // Aiming at the acting unit itself or at a bare tile clears the target. hitChance then comes
    // out 0, but distance and the path steps are still computed.
    if ((index == unitIndex) || (index == units.length)){
      targetIndex = units.length;
      xdist= tx - units[unitIndex].x;
      ydist= ty - units[unitIndex].y;
      cover= computeLineCover(units[unitIndex].x, units[unitIndex].y, tx, ty);
    } else {
      targetIndex= index;
      xdist= units[targetIndex].x - units[unitIndex].x;
      ydist= units[targetIndex].y - units[unitIndex].y;
      cover= computeLineCover(units[unitIndex].x, units[unitIndex].y,
                              units[targetIndex].x, units[targetIndex].y);
    }
    return computeHitChanceFromDistance(cover, xdist, ydist);
  }

  // What percentage chance to hit from the specified tile position?
  float previewHitChanceAt(int tx, int ty){
    return computeHitChanceFromDistance(
      computeLineCover(tx, ty, units[targetIndex].x, units[targetIndex].y),
      units[targetIndex].x - tx, units[targetIndex].y - ty);
  }

  float computeHitChanceFromDistance(float cover, float xdist, float ydist){
    distance= (float)Math.sqrt(xdist*xdist + ydist*ydist);

    if (targetIndex != units.length){
      float alpha;
      if (weapons[selectedWeapon].missile){
        alpha= 1.0f;
      } else {
        // Without the missile flag, defender bonuses scale with e^(distance-2.5). That is about
        // 0.22 at distance 1 and the full value from 2.5 tiles on.
        alpha= (float)Math.exp(distance-2.5f);
        if (alpha > 1.0f){
          alpha= 1.0f;
        }
      }
      // The first factor is zero at exactly the weapon's range and negative beyond it, which
      // the clip below turns into 0. For example, range 6 at distance 3 gives 1 - e^-3, about
      // 0.95. With weapon ground 80, attacker accuracy 10 and defender bonuses totalling 20 at full
      // weight, that is 0.95 * 0.8 * 0.9, about 0.68.
      hitChance= (float)(1.0 - Math.exp(distance - weapons[selectedWeapon].range))
        * weapons[selectedWeapon].ground/100.0f *
        (1.0f + ((pilots[units[unitIndex].pilot].accuracy -
                  (mechTypes[units[targetIndex].mech].maneuver +
                   pilots[units[targetIndex].pilot].agility +
                   pilots[units[targetIndex].pilot].luck) * alpha)
                 /100.0f));

      // Weapons without the missile flag are reduced by the cover on the line
      if (!weapons[selectedWeapon].missile){
        hitChance *= (1.0f - cover);
      }
      // Clip the chance to 0-1
      if (hitChance < 0.0f){
        hitChance= 0.0f;
      }
      if (hitChance > 1.0f){
        hitChance= 1.0f;
      }
    } else {
      hitChance= 0.0f;
    }

    // Step direction used by the path overlay
    pathOverlay.stepX= xdist/distance/2.0f;
    pathOverlay.stepY= ydist/distance/2.0f;
    // For weapons without the missile flag, the reported distance becomes the first point where
    // cover passed 1.0. Both paths are then capped at the weapon's range, and chooseWeapon and
    // chooseAttack later read this field.
    if (!weapons[selectedWeapon].missile && (firstHitDistance > 0.0f)){
      distance= firstHitDistance;
    }

    if (distance > weapons[selectedWeapon].range){
      distance= weapons[selectedWeapon].range;
    }

    // The hitChance field keeps the 0-1 value and only the return value is a percentage.
    return hitChance*100.0f;
  }

  // Return a cover value in the range 0-1 by walking across the tiles from one
  // side to the other of the grid and gradually summing covers until we reach
  // a sum of 1.0.  Also remember the first position where we go above 1.0 so
  // we can return that as the starting check distance.
  float computeLineCover(int ox, int oy, int tx, int ty){
    float total = 0.0f;
    firstHitDistance = -1.0f;

    // Bresenham walk from the origin toward the target. The origin tile is counted and the target
    // tile never is, so a building on the target's tile adds no cover. Equal points visit nothing
    // and return 0.
    int xdom= ox;
    int ydom= oy;
    int xdif= ox - tx;
    int ydif= oy - ty;
    int xinc, yinc;

    if (xdif < 0){
      xdif *= -1;
      xinc= 1;
    } else {
      xinc= -1;
    }
    if (ydif < 0){
      ydif *= -1;
      yinc= 1;
    } else {
      yinc= -1;
    }

    // Example: (0,0) to (4,2) takes the X-dominant branch and visits (0,0), (1,1), (2,1) and
    // (3,2). The Y-dominant branch mirrors it with the axes swapped.
    if (xdif >= ydif){                                   // X dominant or Y
      int dx = -xdif;
      while (xdom != tx){
        // Non-blocking is zero 0, see overlayTypes
        if (buildings[width*ydom+xdom] > 0){
          total += overlayTypes[buildings[width*ydom+xdom]].cover;
          if ((firstHitDistance < 0.0f) && (total > 1.0f)){
            // Distance is measured from the origin to the tile where the running sum first passes
            // 1.0. It stays -1 when the sum never gets there.
            int xd = xdom - ox;
            int yd = ydom - oy;
            firstHitDistance = (float)Math.sqrt(xd*xd + yd*yd);
          }
        }
        xdom += xinc;
        dx += 2 * ydif;
        if (dx >= 0){
          dx += -2 * xdif;
          ydom += yinc;
        }
      }
    } else {
      int dy = -ydif;
      while (ydom != ty){
        // Non-blocking is zero 0, see overlayTypes
        if (buildings[width*ydom+xdom] > 0){
          total += overlayTypes[buildings[width*ydom+xdom]].cover;
          if ((firstHitDistance < 0.0f) && (total > 1.0f)){
            int xd = xdom - ox;
            int yd = ydom - oy;
            firstHitDistance = (float)Math.sqrt(xd*xd + yd*yd);
          }
        }
        ydom += yinc;
        dy += 2 * xdif;
        if (dy >= 0){
          dy += -2 * ydif;
          xdom += xinc;
        }
      }
    }
    if (total > 1.0){
      total = 1.0f;
    }
    return total;
  }

  // Uses up one round of the selected weapon mount
  void consumeAmmo(){
    // The mounts map right to rightWeapon/rightRounds, left to leftWeapon/leftRounds and back to
    // backWeapon/backRounds. An unknown command uses no round.
    if (command.equals(rightCommand)){
      units[unitIndex].rightRounds--;
    } else if (command.equals(leftCommand)){
      units[unitIndex].leftRounds--;
    } else if (command.equals(backCommand)){
      units[unitIndex].backRounds--;
    }
  }

  // Selects the weapon for the named mount and returns its remaining rounds
  int selectCommand(String command){
    // Returns 0 for an empty or missing mount. An unmatched command leaves selectedWeapon as it
    // was.
    this.command= command.toString();
    if (this.command.equals(rightCommand)){
      selectedWeapon= units[unitIndex].rightWeapon;
      if (selectedWeapon >= 0){
        return units[unitIndex].rightRounds;
      }
    } else  if (this.command.equals(leftCommand)){
      selectedWeapon= units[unitIndex].leftWeapon;
      if (selectedWeapon >= 0){
        return units[unitIndex].leftRounds;
      }
    } else  if (this.command.equals(backCommand)){
      selectedWeapon= units[unitIndex].backWeapon;
      if (selectedWeapon >= 0){
        return units[unitIndex].backRounds;
      }
    }
    return 0;
  }

  Point getUnitPosition(){
    return new Point(units[unitIndex].x, units[unitIndex].y);
  }

  void setUnitPosition(int tx, int ty){
    units[unitIndex].x = tx;
    units[unitIndex].y = ty;
  }

  // Wanders a random number of steps over reachable tiles, then traces from there
  void randomMove(){
    int offset;
    int x= units[unitIndex].x;
    int y= units[unitIndex].y;
    // nextInt throws IllegalArgumentException unless movePoints is positive.
    int moves= random.nextInt(movePoints);

    for (int ii= 0; ii < moves; ii++){
      offset= random.nextInt(4);
      switch(offset){
      case 0:
        // Only steps onto tiles with a positive reach value, so the wander stays inside the area
        // marked by exploreArea.
        if (((x < this.width-1) &&
             (reachMap[x+1 + y*this.width] > 0))){
          x += 1;
        }
        break;
      case 1:
        if (((x > 0) &&
             (reachMap[x-1 + y*this.width] > 0))){
          x -= 1;
        }
        break;
      case 2:
        if (((y < this.height-1) &&
             (reachMap[x + (y+1)*this.width] > 0))){
          y += 1;
        }
        break;
      case 3:
        if (((y > 0) &&
             (reachMap[x + (y-1)*this.width] > 0))){
          y -= 1;
        }
        break;
      }
    }
    pathFound= false;
    pathStack= new Stack();
    markReachable(x, y, reachMap[x + y*this.width]);
    // pathFound is also the "fallback attack tile found" flag in exploreArea, so it is cleared for
    // the next search.
    pathFound= false;
  }

  void computeReachable(int x, int y){
    pathFound= false;
    pathStack= new Stack();
    markReachable(x, y, reachMap[x + y*this.width]);
  }

  void markReachable(int x, int y, int count){
    if (pathFound){
      return;
    }

    if (x < 0){
      return;
    }
    if (x >= this.width){
      return;
    }
    if (y < 0){
      return;
    }
    if (y >= this.height){
      return;
    }

    if (count == movePoints){
      pathFound = true;
      return;
    }
    if (this.reachMap[x + y*this.width] < count){
      return;
    }

    pathStack.push(new Point(x, y));

    // Depth-first trace. Each step asks for a reach value at least one higher, so the walk climbs
    // toward the unit's tile, which holds movePoints. It stops once count reaches movePoints.
    // Points are pushed and never popped here, so dead-end branches stay on the stack.
    markReachable(x, y-1, count + 1);
    markReachable(x-1, y, count + 1);
    markReachable(x+1, y, count + 1);
    markReachable(x, y+1, count + 1);
  }

  // Calc the move range for this unit, and extend it to mark spots
  // where they could attack from.
  void computeMoveRange(){
    // Example: move 8 with 25 weight carried gives 8 - 2.5 = 5.5, truncated to 5 move points.
    movePoints = (int)(mechTypes[units[unitIndex].mech].move -
                       getTotalWeight()/10.0f);
    computeReachableArea();
  }

  // Clears the reach map and explores it from the current unit
  void computeReachableArea(){
    // Reset the array
    int size = this.width*this.height;
    for (int ii = 0; ii < size; ii++){
      reachMap[ii] = 0;
    }

    pathFound= false;
    bestFound= false;
    exploreArea(units[unitIndex].x, units[unitIndex].y,
                movePoints, movePoints);
  }

  // Recursive method for computing accessibility of a few tiles
  void exploreArea(int x, int y, int count, int credit){
    if (count<= 0){
      return;
    }
    if (credit<= 0){
      return;
    }
    if (x < 0){
      return;
    }
    if (x >= this.width){
      return;
    }
    if (y < 0){
      return;
    }
    if (y >= this.height){
      return;
    }
    // Already reached with more points left
    if (this.reachMap[x + y*this.width] > count){
      return;
    }
    // Terrain beyond +/-5 is impassable
    if (tileTypes[terrain[x + y*this.width]].elevation < -5.0f){
      return;
    }
    if (tileTypes[terrain[x + y*this.width]].elevation > 5.0f){
      return;
    }
    // Heavy cover blocks movement
    if (overlayTypes[buildings[x + y*this.width]].cover > 0.9f){
      return;
    }
    int unit = findUnitAt(x, y);
    // Tiles held by other live units block movement. The acting unit's own tile stays open.
    if ((unit < units.length) &&
        !((units[unitIndex].x == x) && (units[unitIndex].y) == y)){
      return;
    }

    reachMap[x + y*this.width] = count;

    // Record attack positions within weapon range
    if (gameState != 1){
      if (inRangeMap[x + y*this.width] != 0){
        // The first in-range tile reached becomes the fallback attack spot, using pathFound as the
        // flag.
        if (!pathFound){
          bestX= x;
          bestY= y;
          pathFound= true;
        }
        if (!bestFound){
          // This also overwrites hitChance, distance, firstHitDistance and the path overlay steps.
          // Once one tile beats the stored bestHitChance, no later tile is compared.
          previewHitChanceAt(x, y);
          if (hitChance > units[unitIndex].bestHitChance){
            bestX= x;
            bestY= y;
            bestFound= true;
            units[unitIndex].bestHitChance = hitChance;
          }
        }
      }
    }

    // Now continue looking for targets
    int cost;
    // Cover above 0.149 costs 2 credit to cross, while count still drops by only 1.
    if (overlayTypes[buildings[x + y*this.width]].cover > 0.149f){
      cost = 2;
    } else {
      cost = 1;
    }
    exploreArea(x, y-1, count - 1, credit - cost);
    exploreArea(x-1, y, count - 1, credit - cost);
    exploreArea(x+1, y, count - 1, credit - cost);
    exploreArea(x, y+1, count - 1, credit - cost);
  }

  float getTotalWeight(){
    float weight= 0.0f;
    if (units[unitIndex].rightWeapon >= 0){
      weight += weapons[units[unitIndex].rightWeapon].weight;
    }
    if (units[unitIndex].leftWeapon >= 0){
      weight += weapons[units[unitIndex].leftWeapon].weight;
    }
    if (units[unitIndex].backWeapon >= 0){
      weight += weapons[units[unitIndex].backWeapon].weight;
    }
    return weight;
  }

  // Scrolls the view so the current unit sits 7 tiles from the top left.
  void centerOnUnit(){
    // Not clamped, so the scroll can go negative near the map edge.
    scrollX = units[unitIndex].x - 7;
    scrollY = units[unitIndex].y - 7;
  }

  void centerOnTarget(){
    scrollX = units[targetIndex].x - 7;
    scrollY = units[targetIndex].y - 7;
  }

  // Advances the turn count and counts down the unit timers
  // until at least one of them reaches zero.
  int advanceTurn(){
    count++;
    boolean any= true;
    // Every live unit ticks down in the same pass, so several can reach 0 together. The loop ends
    // only when some live unit reaches 0, so at least one live unit must exist.
    while (any){
      for (int ii= 0; ii < units.length; ii++){
        if (units[ii] == null || (units[ii].mech < 0)){
          continue;
        }
        units[ii].count--;
        if (units[ii].count <= 0){
          units[ii].count= 0;
          any= false;
        }
      }
    }
    return count;
  }

  // Moves to the next ready unit, advancing the turn when the list wraps.
  int nextUnit(){
    unitIndex++;
    skipInactiveUnits();
    if (unitIndex == units.length){
      advanceTurn();
      unitIndex= 0;
      skipInactiveUnits();
    }
    // The new wait is count * (1 - (mech maneuver + pilot agility)/100). Example: count 10, maneuver
    // 10 and agility 10 give 8 ticks.
    units[unitIndex].count= (int)((mechTypes[units[unitIndex].mech].count) *
                                (1.0f - (mechTypes[units[unitIndex].mech].maneuver +
                                         pilots[units[unitIndex].pilot].agility)/100.0f));
    centerOnUnit();

    return units[unitIndex].side;
  }

  void skipInactiveUnits(){
    // A unit is ready only when present, alive (mech >= 0) and with count at 0.
    while ((unitIndex < units.length) && (units[unitIndex] == null ||
           (units[unitIndex].count != 0) || (units[unitIndex].mech < 0))){
      unitIndex++;
    }
  }

  int getReachValue(int x, int y){
    return reachMap[x + y*this.width];
  }

  // return a unit index less than the length if the point is taken
  int findUnitAt(int x, int y){
    int index;
    for (index= 0; index < units.length; index++){
      if (units[index] == null || (units[index].x != x) ||
          (units[index].y != y) || (units[index].mech < 0)){
        continue;
      }
      break;
    }
    return index;
  }

  void updateWeaponRange(){
    weaponRange= getLongestWeaponRange();
    markRangeArea();
  }

  // Set a couple of the scratch values to tell which
  // squares lie within weapon range of the target
  void markRangeArea(){
    int size = this.width * this.height;
    for (int ii = 0; ii < size; ii++){
      inRangeMap[ii] = 0;
    }

    // The loop covers x-r to x+r with r = (int)weaponRange, and each tile must also lie
    // strictly inside weaponRange. Example: range 3.5 at (10,10) flags columns and rows 7-13, so
    // (13,10), 3 away, is flagged.
    int right = units[targetIndex].x + (int)weaponRange + 1;
    int left = units[targetIndex].x - (int)weaponRange;
    int lower= units[targetIndex].y + (int)weaponRange + 1;
    int upper= units[targetIndex].y - (int)weaponRange;
    int xtile, ytile;

    // Brute-force search
    for (int yy = upper; yy < lower; yy++) {
      if (yy < 0) {
        continue;
      }
      if (yy >= this.height) {
        continue;
      }

      ytile = yy*this.width;
      float yy1 = units[targetIndex].y - yy;
      for (int xx = left; xx < right; xx++) {
        if (xx < 0) {
          continue;
        }
        if (xx >= this.width) {
          continue;
        }
        xtile= xx + ytile;
        float xx1 = units[targetIndex].x - xx;
        float dist = (float)Math.sqrt(xx1*xx1 + yy1*yy1);
        if (!(weaponRange > dist)){
          continue;
        }
        // Flag the square in the map
        if (inRangeMap[xtile] == 0){
          inRangeMap[xtile] = 1;
        }
      }
    }
  }

  int findNearestEnemy(){
    // Find the nearest enemy
    distance= 255;
    targetIndex= units.length;

    for (int ii= 0; ii < units.length; ii++){
      if (units[ii] == null || units[ii].mech < 0){
        continue;
      }
      // Enemies will be on different sides
      if (units[ii].side != units[unitIndex].side){
        float dx = units[ii].x - units[unitIndex].x;
        float dy = units[ii].y - units[unitIndex].y;
        float test= (float)Math.sqrt(dx*dx + dy*dy);
        if (distance > test){
          distance= test;
          targetIndex= ii;
        }
      }
    }
    return targetIndex;
  }

  int findClosestEnemy(){
    // Find the nearest enemy
    distance= 255;
    targetIndex= units.length;

    for (int ii= 0; ii < units.length; ii++){
      if (units[ii] == null || units[ii].mech < 0){
        continue;
      }
      // Enemies will be on different sides
      if (units[ii].side != units[unitIndex].side){
        float dx = units[ii].x - units[unitIndex].x;
        float dy = units[ii].y - units[unitIndex].y;
        float test= (float)Math.sqrt(dx*dx + dy*dy);
        if (distance > test){
          distance= test;
          targetIndex= ii;
        }
      }
    }
    return targetIndex;
  }

  // The actual range at which a projectile weapon can be fired
  float getLongestWeaponRange(){
    float range= 0;
    selectedWeapon= -1;

    // Only mounts with rounds left count. Ties keep the earlier mount in the order right, left,
    // back. selectedWeapon stays -1 when nothing is loaded.
    if (units[unitIndex].rightWeapon >= 0 &&
        units[unitIndex].rightRounds > 0){
      range= weapons[units[unitIndex].rightWeapon].range;
      selectedWeapon= units[unitIndex].rightWeapon;
    }
    if (units[unitIndex].leftWeapon >= 0 &&
        units[unitIndex].leftRounds > 0){
      if (weapons[units[unitIndex].leftWeapon].range > range){
        range= weapons[units[unitIndex].leftWeapon].range;
        selectedWeapon= units[unitIndex].leftWeapon;
      }
    }
    if (units[unitIndex].backWeapon >= 0 &&
        units[unitIndex].backRounds > 0){
      if (weapons[units[unitIndex].backWeapon].range > range){
        range= weapons[units[unitIndex].backWeapon].range;
        selectedWeapon= units[unitIndex].backWeapon;
      }
    }
    return range;
  }

  // Picks the loaded weapon in range of the current distance with the best rating
  int chooseWeapon(){
    command= "";
    selectedWeapon= -1;

    // A weapon qualifies when its range exceeds the current distance and it has rounds. The
    // winner has the highest energy * ground, and ties keep the earlier mount. command stays empty
    // when none qualifies.
    if (units[unitIndex].rightWeapon >= 0){
      if (weapons[units[unitIndex].rightWeapon].range > distance){
        if (units[unitIndex].rightRounds > 0){
          selectedWeapon= units[unitIndex].rightWeapon;
          command= rightCommand;
        }
      }
    }
    if (units[unitIndex].leftWeapon >= 0){
      if (weapons[units[unitIndex].leftWeapon].range > distance){
        if (units[unitIndex].leftRounds > 0){
          if (selectedWeapon < 0){
            selectedWeapon= units[unitIndex].leftWeapon;
            command= leftCommand;
          } else if (weapons[units[unitIndex].leftWeapon].energy *
                     weapons[units[unitIndex].leftWeapon].ground >
                     weapons[selectedWeapon].energy *
                     weapons[selectedWeapon].ground){
            selectedWeapon= units[unitIndex].leftWeapon;
            command= leftCommand;
          }
        }
      }
    }
    if (units[unitIndex].backWeapon >= 0){
      if (weapons[units[unitIndex].backWeapon].range > distance){
        if (units[unitIndex].backRounds > 0){
          if (selectedWeapon < 0){
            selectedWeapon= units[unitIndex].backWeapon;
            command= backCommand;
          } else if (weapons[units[unitIndex].backWeapon].energy *
                     weapons[units[unitIndex].backWeapon].ground >
                     weapons[selectedWeapon].energy *
                     weapons[selectedWeapon].ground){
            selectedWeapon= units[unitIndex].backWeapon;
            command= backCommand;
          }
        }
      }
    }
    return selectedWeapon;
  }

  void writeUnits(PrintStream out){
    if (units == null){
      return;
    }
    out.println("unit{");
    for (int ii= 0; ii < units.length; ii++){
      if (units[ii] == null || (units[ii].mech < 0)){
        continue;
      }
      out.println("  " + HtmlEscaper.padTwoDigits(ii) + "{");
      out.println("    mech " + HtmlEscaper.padTwoDigits(units[ii].mech));
      out.println("    x " + units[ii].x);
      out.println("    y " + units[ii].y);
      out.println("    armor " + units[ii].armor);
      // The acting unit is always written with count 00, whatever its count value.
      if (ii == unitIndex){
        out.println("    count 00");
      } else {
        out.println("    count " + HtmlEscaper.padTwoDigits(units[ii].count));
      }
      out.println("    right{");
      out.println("      type " + HtmlEscaper.padTwoDigits(units[ii].rightWeapon));
      out.println("      rest " + HtmlEscaper.padTwoDigits(units[ii].rightRounds));
      out.println("      armor " + units[ii].rightArmor);
      out.println("    }");
      out.println("    left{");
      out.println("      type " + HtmlEscaper.padTwoDigits(units[ii].leftWeapon));
      out.println("      rest " + HtmlEscaper.padTwoDigits(units[ii].leftRounds));
      out.println("      armor " + units[ii].leftArmor);
      out.println("    }");
      out.println("    back{");
      out.println("      type " + HtmlEscaper.padTwoDigits(units[ii].backWeapon));
      out.println("      rest " + HtmlEscaper.padTwoDigits(units[ii].backRounds));
      out.println("      armor " + units[ii].backArmor);
      out.println("    }");
      out.println("    pilot " + HtmlEscaper.padTwoDigits(units[ii].pilot));
      out.println("    belong " + HtmlEscaper.padTwoDigits(units[ii].side));
      out.println("    think " + HtmlEscaper.padTwoDigits(units[ii].level));
      if (units[ii].headquarter){
        out.println("    headquarter \"" + units[ii].label + "\"");
      }
      out.println("  }");
    }
    out.println("}\n");
  }

  void drawUnits(Graphics g, Component c, Color color){
    g.setFont(font);
    g.setColor( color);

    for (int ii= 0; ii < units.length; ii++){
      if (units[ii] == null) {
        continue;
      }

      // Check for dead units
      if (units[ii].mech < 0){
        continue;
      }

      // Coordinates in tiles
      int x= units[ii].x - this.scrollX;
      int y= units[ii].y - this.scrollY;

      if ((x >= this.viewWidth) || (y >= this.viewHeight)){
        continue;
      }
      if ((x < 0) || (y < 0)){
        continue;
      }
      // Coordinates in pixels
      int left= x*32 - mechTypes[units[ii].mech].tileData.width/2 + 16;
      int top= y*32 - mechTypes[units[ii].mech].tileData.height + 32;

      g.drawImage(mechTypes[units[ii].mech].tileData.currentFrame(),
                  left, top, c);
      // Text overlay
      if (units[ii].headquarter){
        g.drawString(units[ii].label, left+2, top+fontSize);
      }
    }
  }

  void drawPath(Graphics g, Component c){
    int width= this.viewWidth*32;
    int height= this.viewHeight*32;

    for (int ii= 0; ii < pathOverlay.points.size(); ii++){
      Point pt= (Point)pathOverlay.points.get(ii);
      // Path points are in map pixels, not tiles.
      int xpos= pt.x - this.scrollX*32;
      int ypos= pt.y- this.scrollY*32;
      if (xpos < 0 || ypos < 0){
        continue;
      }
      if ((xpos >= width) || (ypos >= height)){
        continue;
      }

      g.drawImage(this.pathOverlay.tileImage, xpos, ypos, c);
    }
  }

  // Draws the target marker on the current target
  void drawSelection(Graphics g, Component c){
    int xpos= (units[targetIndex].x- this.scrollX)*32;
    int ypos= (units[targetIndex].y- this.scrollY)*32;
    if (xpos < 0 || ypos < 0){
      return;
    }
    if ((xpos >= this.viewWidth*32) ||
        (ypos >= this.viewHeight*32)){
      return;
    }

    g.drawImage(targetMarker.currentFrame(), xpos, ypos, c);
  }

  public void drawMoveRange(Graphics g, Color color){
    g.setColor( color);
    // Outline the visible walkable tiles
    for (int ypos= 0; ypos < this.viewHeight; ypos++){
      for (int xpos= 0; xpos < this.viewWidth; xpos++){
        int xx= this.scrollX + xpos;
        int yy= this.scrollY + ypos;
        if (xx >= this.width || yy >= this.height){
          continue;
        }
        if (xx < 0 || yy < 0){
          continue;
        }
        if (reachMap[this.width*yy + xx] != 0){
          // Drawn with a 1 pixel inset
          g.drawRect(1+ xpos*32, 1+ ypos*32, 29, 29);
        }
      }
    }
  }

  // Draw an indicator for the unit.
  void drawCursor(Graphics g, Color color){
    if ((unitIndex < 0) || (unitIndex >= units.length)){
      return;
    }
    if (units[unitIndex] == null){
      return;
    }

    int xpos= units[unitIndex].x - this.scrollX;
    int ypos= units[unitIndex].y - this.scrollY;

    if (xpos >= this.viewWidth || ypos >= this.viewHeight){
      return;
    }
    if (xpos < 0 || ypos < 0){
      return;
    }
    g.setColor( color);
    // This doesn't require such a 1 pixel offset
    g.drawRect(xpos*32, ypos*32, 31, 31);
  }

  String []  getUnitInfo(UnitState unit){
    String []  result= new String [3];
    result[0]= pilots[unit.pilot].name;
    result[1]= mechTypes[unit.mech].label;
    result[2]= Integer.toString(unit.count);
    return result;
  }

  String [] getUnitInfoAt(int index){
    String [] result= new String[3];
    result[0]= pilots[units[index].pilot].name;
    result[1]= mechTypes[units[index].mech].label;
    result[2]= Integer.toString(units[index].count);
    return result;
  }

  String [] getPilotStats(UnitState unit){
    String [] result= new String[6];
    result[0]= pilots[unit.pilot].name;
    result[1]= Float.toString(pilots[unit.pilot].accuracy);
    result[2]= Float.toString(pilots[unit.pilot].agility);
    result[3]= Float.toString(pilots[unit.pilot].defence);
    result[4]= Float.toString(pilots[unit.pilot].luck);
    result[5]= Float.toString(pilots[unit.pilot].strength);
    return result;
  }

  String [] getPilotStatsAt(int index){
    String [] result= new String[6];
    result[0]= pilots[units[index].pilot].name;
    result[1]= Float.toString(pilots[units[index].pilot].accuracy);
    result[2]= Float.toString(pilots[units[index].pilot].agility);
    result[3]= Float.toString(pilots[units[index].pilot].defence);
    result[4]= Float.toString(pilots[units[index].pilot].luck);
    result[5]= Float.toString(pilots[units[index].pilot].strength);
    return result;
  }

  String [] getMechInfo(UnitState unit){
    String [] result= new String[4];
    result[0]= mechTypes[unit.mech].label;
    result[1]= Float.toString(mechTypes[unit.mech].move);
    result[2]= Float.toString(unit.armor);
    result[3]= Float.toString(mechTypes[unit.mech].maneuver);
    return result;
  }

  String [] getMechInfoAt(int index){
    String [] result= new String[4];
    result[0]= mechTypes[units[index].mech].label;
    result[1]= Float.toString(mechTypes[units[index].mech].move);
    result[2]= Float.toString(units[index].armor);
    result[3]= Float.toString(mechTypes[units[index].mech].maneuver);
    return result;
  }

  /**
   * Runs loadData on its own thread. startLoad and loadMap join it before going on.
   */
  static class DataLoader extends Thread {
    private final BattleMap owner;

    DataLoader(BattleMap owner){
      this.owner = owner;
    }
    public void run(){
      owner.loadData();
    }
  }
}
