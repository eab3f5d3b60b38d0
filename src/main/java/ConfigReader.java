/*
 * Reads an XML settings document and keeps handles to its named sections: adv with config inside
 * it, platoon with tofield inside it, weapon, mech, pilot, mechpane, and tactics with unit and mad
 * inside it. Each getter looks up a child element of one section by key and returns that element's
 * value attribute, or the caller's default. The create methods build Swing labels and buttons from
 * the same elements. Until load succeeds every section handle is null, so getters return defaults
 * and the create methods return null.
 */
import java.awt.Dimension;

import javax.swing.JButton;
import javax.swing.JLabel;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

//システム設定ファイルを読み込むクラス
public class ConfigReader extends XmlHelper{
  //各ノード
  Node advNode;
  /**
   * Found inside adv, not directly under the root.
   */
  Node configNode;
  Node platoonNode;
  Node weaponNode;
  Node mechNode;
  Node pilotNode;
  Node mechPaneNode;
  Node tacticsNode;
  /**
   * unit and mad below are found inside tactics, and tofield inside platoon.
   */
  Node unitNode;
  Node madNode;
  Node tofieldNode;

  //コンストラクタ
  public ConfigReader(){
    super();
    // Starts with every section null so getters yield their defaults if load is never called.
    clearNodes();
  }

  //ノードを初期化（削除）する
  void clearNodes(){
    advNode = null;
    configNode = null;
    platoonNode = null;
    weaponNode = null;
    mechNode = null;
    pilotNode = null;
    mechPaneNode = null;
    tacticsNode = null;
    unitNode = null;
    madNode = null;
    tofieldNode = null;
  }

  //設定ファイルを読み込む
  void load(String filename){
    Document document = loadDocument(filename);

    //読み込めなかった場合はノードを無効にする
    if(document == null){
      // Also drops sections kept from an earlier successful load.
      clearNodes();
    }else{
      //要素を取得する
      Element root = document.getDocumentElement();

      //各ノードを初期化
      advNode = findChildNode(root, "adv");
      // Nested lookups need their parent assigned first: advNode before configNode, tacticsNode
      // before unitNode and madNode, platoonNode before tofieldNode.
      configNode = findChildNode(advNode, "config");
      platoonNode = findChildNode(root, "platoon");
      weaponNode = findChildNode(root, "weapon");
      mechNode = findChildNode(root, "mech");
      pilotNode = findChildNode(root, "pilot");
      mechPaneNode = findChildNode(root, "mechpane");
      tacticsNode = findChildNode(root, "tactics");
      unitNode = findChildNode(tacticsNode, "unit");
      madNode = findChildNode(tacticsNode, "mad");
      tofieldNode = findChildNode(platoonNode, "tofield");
    }
  }

  //ラベルを作成する
  JLabel createLabel(String name){
    if(configNode != null){
      //子ノードを取得する
      Node child = findChildNode(configNode, name);

      // A missing section or element gives null, leaving the fallback to the caller.
      if(child != null){
	//値を取得する
	NamedNodeMap map = child.getAttributes();

	//ラベルを作成する
	return new JLabel(getAttributeValue(map, "value"));
      }
    }

    return null;
  }

  //ノードから値を取得する
  String getConfigValue(String key, String defValue){
    return getValue(configNode, key, defValue);
  }

  //ノードから値を取得する
  String getPlatoonValue(String key, String defValue){
    return getValue(platoonNode, key, defValue);
  }

  //小隊ノードから値を取得する
  String getNestedPlatoonValue(String key, String defValue){
    // With no platoon section this returns null rather than defValue; with a platoon section that
    // lacks an inner platoon element, getValue returns defValue.
    if(platoonNode == null) return null;
    Node childNode = findChildNode(platoonNode, "platoon");
    return getValue(childNode, key, defValue);
  }

  //ノードから値を取得する
  String getMechPaneValue(String key, String defValue){
    return getValue(mechPaneNode, key, defValue);
  }

  //ノードから値を取得する
  String getPilotValue(String key, String defValue){
    return getValue(pilotNode, key, defValue);
  }

  //ノードから値を取得する
  String getMechValue(String key, String defValue){
    return getValue(mechNode, key, defValue);
  }

  //ノードから値を取得する
  String getWeaponValue(String key, String defValue){
    return getValue(weaponNode, key, defValue);
  }

  //ノードから値を取得する
  String getTacticsValue(String key, String defValue){
    return getValue(tacticsNode, key, defValue);
  }

  //ノードから値を取得する
  String getUnitValue(String key, String defValue){
    return getValue(unitNode, key, defValue);
  }

  //ノードから値を取得する
  String getMadValue(String key, String defValue){
    return getValue(madNode, key, defValue);
  }

  //ノードから値を取得する
  String getTofieldValue(String key, String defValue){
    return getValue(tofieldNode, key, defValue);
  }

  //ノードから子ノードを検索して値を取得する
  String getValue(Node node, String key, String defValue){
    if(node != null){
      //子ノードを取得する
      Node child = findChildNode(node, key);

      // For example, with <log value="History"/> inside config, getConfigValue("log", "Log") gives
      // "History"; without that element or its value attribute it gives "Log".
      if(child != null){
	//値を取得する
	NamedNodeMap map = child.getAttributes();
	String value = getAttributeValue(map, "value");
	if(value != null)
	  return value;
      }
    }

    return defValue;
  }

  //設定名を取得する
  String getConfigName(){
   // Reads the value attribute of the config element under adv itself, the same element configNode
   // holds.
   return getValue(advNode, "config", "Configuration");
  }

  //ボタンを作成する
  JButton createConfigButton(String name){
    return createButton(configNode, name);
  }

  //ボタンを作成する
  JButton createAdvButton(String name){
    return createButton(advNode, name);
  }

  //ボタンを作成する
  JButton createButton(Node node, String name){
    JButton button = null;

    if(node != null){
      //子ノードを取得する
      Node child = findChildNode(node, name);

      if(child != null){
      //値を取得する
      NamedNodeMap map = child.getAttributes();

      //ボタンを作成する
      button = new JButton(getAttributeValue(map, "value"));

      //サイズ上書き
      String value = getAttributeValue(map, "width");
      if(value != null){
        // A width attribute fixes the preferred size at that width and 26 high, e.g. width="100"
        // gives 100x26; a non-numeric width throws NumberFormatException.
        button.setPreferredSize(new Dimension(Integer.parseInt(value), 26));
      }
      }
    }

    return button;
  }
}
