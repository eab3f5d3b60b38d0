/**
 * Token literal values and constants.
 */
public interface ParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 6;
  /** RegularExpression Id. */
  int FORMAL_COMMENT = 7;
  /** RegularExpression Id. */
  int MULTI_LINE_COMMENT = 8;
  /** RegularExpression Id. */
  int INTEGER_LITERAL = 9;
  /** RegularExpression Id. */
  int DECIMAL_LITERAL = 10;
  /** RegularExpression Id. */
  int HEX_LITERAL = 11;
  /** RegularExpression Id. */
  int FLOATING_POINT_LITERAL = 12;
  /** RegularExpression Id. */
  int EXPONENT = 13;
  /** RegularExpression Id. */
  int STRING_LITERAL = 14;
  /** RegularExpression Id. */
  int MAP = 15;
  /** RegularExpression Id. */
  int NAME = 16;
  /** RegularExpression Id. */
  int NAME2 = 17;
  /** RegularExpression Id. */
  int WIDTH = 18;
  /** RegularExpression Id. */
  int HEIGHT = 19;
  /** RegularExpression Id. */
  int TERRA = 20;
  /** RegularExpression Id. */
  int TERRAIN = 21;
  /** RegularExpression Id. */
  int GIF = 22;
  /** RegularExpression Id. */
  int MOVE = 23;
  /** RegularExpression Id. */
  int MECHANIC = 24;
  /** RegularExpression Id. */
  int ARMOR = 25;
  /** RegularExpression Id. */
  int MANEUVER = 26;
  /** RegularExpression Id. */
  int COUNT = 27;
  /** RegularExpression Id. */
  int PIECE = 28;
  /** RegularExpression Id. */
  int BODY = 29;
  /** RegularExpression Id. */
  int LARM = 30;
  /** RegularExpression Id. */
  int RARM = 31;
  /** RegularExpression Id. */
  int UNIT = 32;
  /** RegularExpression Id. */
  int MECH = 33;
  /** RegularExpression Id. */
  int COORD_X = 34;
  /** RegularExpression Id. */
  int COORD_Y = 35;
  /** RegularExpression Id. */
  int LOCATION = 36;
  /** RegularExpression Id. */
  int TYPE = 37;
  /** RegularExpression Id. */
  int REST = 38;
  /** RegularExpression Id. */
  int RIGHT = 39;
  /** RegularExpression Id. */
  int LEFT = 40;
  /** RegularExpression Id. */
  int BACK = 41;
  /** RegularExpression Id. */
  int BELONG = 42;
  /** RegularExpression Id. */
  int PILOT = 43;
  /** RegularExpression Id. */
  int ACCURACY = 44;
  /** RegularExpression Id. */
  int AGILITY = 45;
  /** RegularExpression Id. */
  int DEFENCE = 46;
  /** RegularExpression Id. */
  int LUCK = 47;
  /** RegularExpression Id. */
  int WEAPON = 48;
  /** RegularExpression Id. */
  int RANGE = 49;
  /** RegularExpression Id. */
  int ENERGY = 50;
  /** RegularExpression Id. */
  int AIR = 51;
  /** RegularExpression Id. */
  int GROUND = 52;
  /** RegularExpression Id. */
  int SPHERE = 53;
  /** RegularExpression Id. */
  int WEIGHT = 54;
  /** RegularExpression Id. */
  int HAND = 55;
  /** RegularExpression Id. */
  int GUN = 56;
  /** RegularExpression Id. */
  int MISSILE = 57;
  /** RegularExpression Id. */
  int SINGLE = 58;
  /** RegularExpression Id. */
  int SOUND = 59;
  /** RegularExpression Id. */
  int GAIN = 60;
  /** RegularExpression Id. */
  int GAME = 61;
  /** RegularExpression Id. */
  int I_KEYWORD = 62;
  /** RegularExpression Id. */
  int FIREBALL = 63;
  /** RegularExpression Id. */
  int EXPLOSION = 64;
  /** RegularExpression Id. */
  int PLATOON = 65;
  /** RegularExpression Id. */
  int LAND = 66;
  /** RegularExpression Id. */
  int BUIL = 67;
  /** RegularExpression Id. */
  int BUILDING = 68;
  /** RegularExpression Id. */
  int DENSITY = 69;
  /** RegularExpression Id. */
  int TURN = 70;
  /** RegularExpression Id. */
  int THINK = 71;
  /** RegularExpression Id. */
  int HEADQUARTER = 72;
  /** RegularExpression Id. */
  int COMPLETE = 73;
  /** RegularExpression Id. */
  int BLADE = 74;
  /** RegularExpression Id. */
  int STRENGTH = 75;
  /** RegularExpression Id. */
  int LETTER = 76;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\t\"",
    "\"\\n\"",
    "\"\\r\"",
    "\"\\f\"",
    "<SINGLE_LINE_COMMENT>",
    "<FORMAL_COMMENT>",
    "<MULTI_LINE_COMMENT>",
    "<INTEGER_LITERAL>",
    "<DECIMAL_LITERAL>",
    "<HEX_LITERAL>",
    "<FLOATING_POINT_LITERAL>",
    "<EXPONENT>",
    "<STRING_LITERAL>",
    "\"map\"",
    "\"name\"",
    "\"name2\"",
    "\"width\"",
    "\"height\"",
    "\"terra\"",
    "\"terrain\"",
    "\"gif\"",
    "\"move\"",
    "\"mechanic\"",
    "\"armor\"",
    "\"maneuver\"",
    "\"count\"",
    "\"piece\"",
    "\"body\"",
    "\"larm\"",
    "\"rarm\"",
    "\"unit\"",
    "\"mech\"",
    "\"x\"",
    "\"y\"",
    "\"location\"",
    "\"type\"",
    "\"rest\"",
    "\"right\"",
    "\"left\"",
    "\"back\"",
    "\"belong\"",
    "\"pilot\"",
    "\"accuracy\"",
    "\"agility\"",
    "\"defence\"",
    "\"luck\"",
    "\"weapon\"",
    "\"range\"",
    "\"energy\"",
    "\"air\"",
    "\"ground\"",
    "\"sphere\"",
    "\"weight\"",
    "\"hand\"",
    "\"gun\"",
    "\"missile\"",
    "\"single\"",
    "\"sound\"",
    "\"gain\"",
    "\"game\"",
    "\"i\"",
    "\"fireball\"",
    "\"explosion\"",
    "\"platoon\"",
    "\"land\"",
    "\"buil\"",
    "\"building\"",
    "\"density\"",
    "\"turn\"",
    "\"think\"",
    "\"headquarter\"",
    "\"complete\"",
    "\"blade\"",
    "\"strength\"",
    "<LETTER>",
    "\"{\"",
    "\"}\"",
  };

}
