/*
 * Keeps a playback position for a scenario and moves it to and from a <scursor> XML element. The
 * position covers the file name, scenario, scene, cut, text stream and text indices, a mode
 * number, delay switches, background music name and gain, two sprite tables, and the DOM nodes of
 * the current layout, cut, text streams and select. loadFromNode reads the attributes and then the
 * delay, variable and sprite children. toXml writes the same attributes back and adds a <scene>
 * snapshot built by the per-element helpers. Any <script> met while writing runs in Scheme or
 * ECMAScript: its document result replaces the script node, and its other results go into the
 * shared variables table.
 */
import java.io.IOException;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

//
// ファイル名、次の開始位置、シーン情報、スプライト状態を保持するクラスです。
//
public class ScenarioCursor
		extends VariableLoader {

	/**
	 * Written as the filename attribute; set by open and loadFromNode, and left alone by
	 * resetState.
	 */
	String fileName;
	/**
	 * Position indices, each saved and restored as a decimal attribute (scenario_i, scene_i,
	 * cut_i, textstream_i, text_i, text_n) and set to 0 by resetState.
	 */
	int scenarioIndex;
	int sceneIndex;
	int cutIndex;
	int textStreamIndex;
	int textIndex;
	int textCount;
	/**
	 * Saved under the attribute name mode rather than state; resetState sets it to 0.
	 */
	int state;
	
	boolean dirty;
	/**
	 * Both switches are true after construction and after every resetState; toXml does not save
	 * either one.
	 */
	boolean saveEnabled;
	boolean skipEnabled;
	/**
	 * Maps a sprite name to its source file. Entries here are written as <sprite> without a crypt
	 * attribute, while cryptSprites entries get crypt="yes". putSprite adds to one table without
	 * removing the name from the other; removeSprite and clearSprites act on both.
	 */
	Hashtable plainSprites;
	Hashtable cryptSprites;
	/**
	 * Both delay switches default to true and are saved as <delay> children with the value on or
	 * off.
	 */
	boolean textDelayOn;
	boolean transitionDelayOn;
	/**
	 * Element whose region children toXml copies into <layout>; when it is null no layout is
	 * written.
	 */
	Node layoutNode;
	/**
	 * Element whose sprite and image children become the <imagelist>; when it is null only the
	 * image list is left out, and the text streams and select are still written.
	 */
	Node cutNode;
	/**
	 * Text streams keyed by a String; toXml writes only values whose node name is textstream, in
	 * Hashtable order. resetState clears it.
	 */
	Hashtable textStreamNodes;
	/**
	 * The current <select> element, written inside <cut> after the text streams when it is not
	 * null.
	 */
	Node selectNode;
	
	/**
	 * gain is written only next to a non-empty bgmName; open, and a load without a gain attribute,
	 * reset it to -40.0f.
	 */
	String bgmName;
	float gain;
	
	/**
	 * Either engine stays null when its class cannot be loaded; the matching run method then
	 * returns null, and the <script> node matches nothing when written.
	 */
	ScriptEvaluator ecmaScript;
	ScriptEnvironment scheme;
	JFrame frame;
	
	/**
	 * A text stream whose region attribute equals this name is left out of toXml; the empty
	 * default only matches a region attribute that is itself empty.
	 */
	String excludedRegion;
	
	/**
	 * Builds both script engines, showing an error dialog on the frame for each one whose classes
	 * are missing instead of failing. It then creates every table empty and sets every switch to
	 * its default. The inherited variables table is created here, so it exists before any load or
	 * script run.
	 */
	public ScenarioCursor(JFrame fr) {
		frame = fr;

		// ECMAScript を呼び出す準備をします。
		ecmaScript = null;
		// NoClassDefFoundError is an Error, not an Exception, so it is caught by name;
		// construction then continues with ecmaScript null.
		try {
			ecmaScript = new ScriptEvaluator();
		} catch (java.lang.NoClassDefFoundError e) {
			JOptionPane.showMessageDialog(frame, "ECMAScript is not available.", "alert", JOptionPane.ERROR_MESSAGE);
		}

		// Scheme を呼び出す準備をします。
		scheme = null;
		try {
			scheme = new ScriptEnvironment();
		} catch (java.lang.NoClassDefFoundError e) {
			JOptionPane.showMessageDialog(frame, "Scheme is not available.", "alert", JOptionPane.ERROR_MESSAGE);
		}

		variables = new Hashtable();
		plainSprites = new Hashtable();
		cryptSprites = new Hashtable();
		textDelayOn = true;
		transitionDelayOn = true;
		layoutNode = null;
		cutNode = null;
		textStreamNodes = new Hashtable();
		selectNode = null;
		dirty = false;
		saveEnabled = true;
		skipEnabled = true;
		excludedRegion = "";
		bgmName = null;
		gain = -40.0f;
	}

	//
	// 状態をリセットします。
	//
	void resetState() {
		// Resets only the position, the mode, the text stream table and the save and skip
		// switches. Sprites, variables, delay switches, the layout, cut and select nodes, the file
		// name and the music are all kept.
		textStreamNodes.clear();
		scenarioIndex = 0;
		sceneIndex = 0;
		cutIndex = 0;
		textStreamIndex = 0;
		textIndex = 0;
		textCount = 0;
		state = 0;
		saveEnabled = true;
		skipEnabled = true;
	}

	//
	// 指定されたパス名に対し状態をリセットします。
	void open(String pathName) {
		// resetState runs first, so the new file starts with every position field at 0; sprites
		// and variables from the previous file are kept.
		resetState();
		fileName = pathName;
		bgmName = null;
		gain = -40.0f;
	}

	//
	// ノードから位置、変数、スプライトなどの状態をロードします。
	// 
	// @param node <scursor>要素を表すノードです。
	//
	void loadFromNode(Node node) {
		// Each integer attribute must parse, or Integer.parseInt throws NumberFormatException and
		// the later fields, delays, variables and sprites are not loaded; for example, text_n="x"
		// stops the load here.
		NamedNodeMap attributes = node.getAttributes();
		fileName = getAttributeValue(attributes, "filename");
		scenarioIndex = Integer.parseInt(getAttributeValue(attributes, "scenario_i"));
		sceneIndex = Integer.parseInt(getAttributeValue(attributes, "scene_i"));
		cutIndex = Integer.parseInt(getAttributeValue(attributes, "cut_i"));
		textStreamIndex = Integer.parseInt(getAttributeValue(attributes, "textstream_i"));
		textIndex = Integer.parseInt(getAttributeValue(attributes, "text_i"));
		textCount = Integer.parseInt(getAttributeValue(attributes, "text_n"));
		state = Integer.parseInt(getAttributeValue(attributes, "mode"));
		bgmName = getAttributeValue(attributes, "bgmname");
		// Only gain is optional; without the attribute the default -40.0f is used.
		if (getAttributeValue(attributes, "gain") != null) {
			gain = Float.parseFloat(getAttributeValue(attributes, "gain"));
		} else {
			gain = -40.0f;
		}
		// Children are read after the attributes. Sprites are added to the current tables without
		// clearing them, so sprites already held stay unless clearSprites ran before.
		readDelayOptions(node);
		loadVariables(node);
		readSprites(node);
	}

	//
	// <delay>の設定を読み込みます。
	//
	void readDelayOptions(Node node) {
		// Only direct children named delay are checked; the parameter node is reused as the loop
		// variable.
		NodeList children = node.getChildNodes();
		int childrenCount = children.getLength();
		for (int i = 0; i < childrenCount; i++) {
			node = children.item(i);
			if (node.getNodeName().equals("delay")) {
				String type = null;
				String value = null;
				NamedNodeMap attributes = node.getAttributes();
				if (attributes != null) {
					Node attribute = attributes.getNamedItem("type");
					if (attribute != null) {
						type = attribute.getNodeValue();
					}
					attribute = attributes.getNamedItem("value");
					if (attribute != null) {
						value = attribute.getNodeValue();
					}
					// A delay missing either attribute changes nothing. Any value other than the
					// listed ones turns the delay on: value="yes" or "1" sets true, while
					// value="off" sets false.
					if ((type != null) && (value != null)) {
						if (type.equals("text")) {
							if (value.equals("no") || value.equals("false") || value.equals("off")) {
								textDelayOn = false;
							} else {
								textDelayOn = true;
							}
						} else if (type.equals("transition")) {
							// The transition test compares with the inherited noValue, falseValue
							// and offValue fields, whereas the text test above compares with
							// literal strings.
							if (value.equals(noValue) || value.equals(falseValue) || value.equals(offValue)) {
								transitionDelayOn = false;
							} else {
								transitionDelayOn = true;
							}
						}
					}
				}
			}
		}
	}

	//
	// <sprite />の設定を読み込みます。
	//
	void readSprites(Node node) {
		NodeList children = node.getChildNodes();
		int childrenCount = children.getLength();
		for (int i = 0; i < childrenCount; i++) {
			node = children.item(i);
			if (node.getNodeName().equals("sprite")) {
				String name = null;
				String src = null;
				String crypt = null;
				boolean encrypt = false;
				NamedNodeMap attributes = node.getAttributes();
				name = getAttributeValue(attributes, "name");
				src = getAttributeValue(attributes, "src");
				crypt = getAttributeValue(attributes, "crypt");
				// Sprites with a missing or empty name or src are skipped. Without a crypt
				// attribute a sprite goes to plainSprites; with one, it goes to cryptSprites
				// unless the value matches noValue, falseValue or offValue.
				if ((name != null) && (src != null) &&
				    (! name.equals("")) && (! src.equals(""))) {
					if (crypt != null) {
						if (crypt.equals(noValue) || crypt.equals(falseValue) || crypt.equals(offValue)) {
							encrypt = false;
						} else {
							encrypt = true;
						}
					}
					// A later sprite with the same name replaces the earlier entry in the chosen
					// table.
					if (encrypt) {
						cryptSprites.put(name, src);
					} else {
						plainSprites.put(name, src);
					}
				}
			}
		}
	}

	//
	// 一つのスプライト状態を追加します。
	//
	// @param name スプライトの名前です。
	// @param src スプライトのファイル名です。
	// @param encrypt src属性にcrypt="yes"が指定されていればtrueです。
	//
	void putSprite(String name, String src, boolean encrypt) {
		// The name is not removed from the other table, so moving a sprite between plain and
		// encrypted needs removeSprite first.
		if (encrypt) {
			cryptSprites.put(name, src);
		} else {
			plainSprites.put(name, src);
		}
	}

	//
	// 一つのスプライト状態を除去します。
	//
	// @param name スプライトの名前です。
	//
	void removeSprite(String name) {
		// Removing from both tables means the caller need not know which one holds the name;
		// Hashtable.remove ignores an absent name.
		plainSprites.remove(name);
		cryptSprites.remove(name);
	}

	//
	// スプライト状態を初期化します。
	//
	void clearSprites() {
		plainSprites.clear();
		cryptSprites.clear();
	}

	//
	// 状態をXMLテキストに変換します。
	//
	// @return XMLテキストデータを表すStringです。
	//
	String toXml() {
		// Attribute values are appended as they stand, each attribute on its own line.
		StringBuffer strbuf = new StringBuffer();
		strbuf.append("<scursor\n");
		strbuf.append("  filename=\"");
		strbuf.append(fileName);
		strbuf.append("\"\n");
		strbuf.append("  scenario_i=\"");
		strbuf.append(Integer.toString(scenarioIndex));
		strbuf.append("\"\n");
		strbuf.append("  scene_i=\"");
		strbuf.append(Integer.toString(sceneIndex));
		strbuf.append("\"\n");
		strbuf.append("  cut_i=\"");
		strbuf.append(Integer.toString(cutIndex));
		strbuf.append("\"\n");
		strbuf.append("  textstream_i=\"");
		strbuf.append(Integer.toString(textStreamIndex));
		strbuf.append("\"\n");
		strbuf.append("  text_i=\"");
		strbuf.append(Integer.toString(textIndex));
		strbuf.append("\"\n");
		strbuf.append("  text_n=\"");
		strbuf.append(Integer.toString(textCount));
		strbuf.append("\"\n");
		strbuf.append("  mode=\"");
		strbuf.append(Integer.toString(state));
		strbuf.append("\"\n");
		// Music is recorded only for a non-empty name, and gain is written only together with it.
		if ((bgmName != null) && (! bgmName.equals(""))) {
			strbuf.append("  bgmname=\"");
			strbuf.append(bgmName);
			strbuf.append("\"\n");
			strbuf.append("  gain=\"");
			strbuf.append(Float.toString(gain));
			strbuf.append("\"\n");
		}
		strbuf.append(">\n");
		strbuf.append("  <delay type=\"text\" value=\"");
		if (textDelayOn) {
			strbuf.append("on");
		} else {
			strbuf.append("off");
		}
		strbuf.append("\" />\n");
		strbuf.append("  <delay type=\"transition\" value=\"");
		if (transitionDelayOn) {
			strbuf.append("on");
		} else {
			strbuf.append("off");
		}
		strbuf.append("\" />\n");
		// Variables follow Hashtable order, not insertion order, and the cast requires every value
		// to be a String.
		Enumeration keys = variables.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			strbuf.append("  <var name=\"");
			strbuf.append(key);
			strbuf.append("\" ");
			String value = (String) variables.get(key);
			// A value free of newline, <, >, quote and & goes into a value attribute; any other
			// value is escaped by HtmlEscaper and written as element text. For example, "abc"
			// becomes value="abc", while "a&b" becomes <var name="k" > followed by the escaped
			// text and </var>.
			if ((value.indexOf("\n") < 0) && (value.indexOf("<") < 0) && (value.indexOf(">") < 0) && 
			    (value.indexOf("\"") < 0) && (value.indexOf("&") < 0)) {
				strbuf.append("value=\"");
				strbuf.append(value);
				strbuf.append("\" />\n");
			} else {
				strbuf.append(">");
				strbuf.append(HtmlEscaper.escapeHtml(value));
				strbuf.append("</var>\n");
			}
		}
		keys = plainSprites.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			strbuf.append("  <sprite name=\"");
			strbuf.append(key);
			strbuf.append("\" ");
			strbuf.append("src=\"");
			strbuf.append(plainSprites.get(key));
			strbuf.append("\" />\n");
		}
		// Encrypted sprites come after all plain ones, each tagged crypt="yes" so the crypt test
		// in readSprites can send it back to cryptSprites.
		keys = cryptSprites.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			strbuf.append("  <sprite name=\"");
			strbuf.append(key);
			strbuf.append("\" ");
			strbuf.append("src=\"");
			strbuf.append(cryptSprites.get(key));
			strbuf.append("\" crypt=\"yes\" />\n");
		}
		// The scene snapshot is written after the <var> list, so a variable changed by a script
		// met below does not appear in this call's variables.
		strbuf.append("  <scene>\n");
		if (layoutNode != null) {
			NodeList layoutChildren = layoutNode.getChildNodes();
			// <layout> is opened whenever the layout node has any child, even if none of them is a
			// region; in that case it is written empty.
			if (layoutChildren.getLength() > 0) {
				strbuf.append("    <layout>\n");
				int layoutChildCount = layoutChildren.getLength();
				for (int i = 0; i < layoutChildCount; i++) {
					Node child = layoutChildren.item(i);
					String childName = child.getNodeName();
					// A script is replaced by the root element it generates; if the script yields
					// null, the node keeps the name script and matches nothing below.
					if (childName.equals("script")) {
						child = resolveScript(child);
						if (child != null) {
							childName = child.getNodeName();
						}
					}
					// Only region elements are copied, keeping just name, x, y, width and height
					// in that order.
					if (childName.equals("region")) {
						strbuf.append("      <");
						strbuf.append(childName);
						NamedNodeMap attributes = child.getAttributes();
						if (attributes != null) {
							Node attr = attributes.getNamedItem("name");
							if (attr != null) {
								strbuf.append(" name=\"");
								strbuf.append(attr.getNodeValue());
								strbuf.append("\"");
							}
							attr = attributes.getNamedItem("x");
							if (attr != null) {
								strbuf.append(" x=\"");
								strbuf.append(attr.getNodeValue());
								strbuf.append("\"");
							}
							attr = attributes.getNamedItem("y");
							if (attr != null) {
								strbuf.append(" y=\"");
								strbuf.append(attr.getNodeValue());
								strbuf.append("\"");
							}
							attr = attributes.getNamedItem("width");
							if (attr != null) {
								strbuf.append(" width=\"");
								strbuf.append(attr.getNodeValue());
								strbuf.append("\"");
							}
							attr = attributes.getNamedItem("height");
							if (attr != null) {
								strbuf.append(" height=\"");
								strbuf.append(attr.getNodeValue());
								strbuf.append("\"");
							}
						}
						strbuf.append(" />\n");
					}
				}
				strbuf.append("    </layout>\n");
			}
		}
		// <cut> is always written; the image list, the text streams and the select inside it each
		// depend on their own node.
		strbuf.append("    <cut>\n");
		if (cutNode != null) {
			NodeList cutChildren = cutNode.getChildNodes();
			if (cutChildren.getLength() > 0) {
				strbuf.append("      <imagelist>\n");
				int cutChildCount = cutChildren.getLength();
				for (int i = 0; i < cutChildCount; i++) {
					Node child = cutChildren.item(i);
					String childName = child.getNodeName();
					if (childName.equals("script")) {
						child = resolveScript(child);
						if (child != null) {
							childName = child.getNodeName();
						}
					}
					// Children other than sprite and image, such as whitespace text nodes, are
					// skipped.
					if (childName.equals("sprite")) {
						strbuf.append(spriteToXml(child));
					} else if (childName.equals("image")) {
						strbuf.append(imageToXml(child));
					}
				}
				strbuf.append("      </imagelist>\n");
			}
		}
		Enumeration textStreamKeys = textStreamNodes.keys();
		while (textStreamKeys.hasMoreElements()) {
			String key = (String) textStreamKeys.nextElement();
			Node node = (Node) textStreamNodes.get(key);
			if (node.getNodeName().equals("textstream")) {
				strbuf.append(textStreamToXml(node));
			}
		}
		if (selectNode != null) {
			strbuf.append(selectToXml(selectNode));
		}
		strbuf.append("    </cut>\n");
		strbuf.append("  </scene>\n");
		strbuf.append("</scursor>\n");
		return strbuf.toString();
	}

	//
	// <sprite>要素を文字列に変換します。
	//
	// @param node <sprite>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer spriteToXml(Node node) {

		// Returns an empty buffer when the node has no attribute map, which is the case for DOM
		// nodes that are not elements.
		Node child = null;
		StringBuffer strbuf = new StringBuffer();
		NamedNodeMap attributes = node.getAttributes();

		if (attributes != null) {
			strbuf.append("        <sprite");
			child = attributes.getNamedItem("name");
			if (child != null) {
				strbuf.append(" name=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("x");
			if (child != null) {
				strbuf.append(" x=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("y");
			if (child != null) {
				strbuf.append(" y=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("alpha");
			if (child != null) {
				// alpha is written only when it is below 1.0, so alpha="1.0" or "2" is dropped
				// while "0.5" is kept; a non-numeric value throws NumberFormatException.
				if (Float.parseFloat(child.getNodeValue()) < 1.0f) {
					strbuf.append(" alpha=\"");
					strbuf.append(child.getNodeValue());
					strbuf.append("\"");
				}
			}
			NodeList children = node.getChildNodes();
			// With children, the open tag is closed by the leading > from childrenToXml; without
			// children, the tag closes itself.
			if (children.getLength() > 0) {
				strbuf.append(childrenToXml(children));
				strbuf.append("        </sprite>\n");
			} else {
				strbuf.append(" />\n");
			}
		}
		return strbuf;
	}

	//
	// <image>要素を文字列に変換します。
	//
	// @param node <image>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer imageToXml(Node node) {

		// Works like spriteToXml, but copies src instead of name and also copies the crypt
		// attribute, keeping its value as it stands.
		Node child = null;
		StringBuffer strbuf = new StringBuffer();
		NamedNodeMap attributes = node.getAttributes();

		if (attributes != null) {
			strbuf.append("        <image");
			child = attributes.getNamedItem("src");
			if (child != null) {
				strbuf.append(" src=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("x");
			if (child != null) {
				strbuf.append(" x=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("y");
			if (child != null) {
				strbuf.append(" y=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("alpha");
			if (child != null) {
				if (Float.parseFloat(child.getNodeValue()) < 1.0f) {
					strbuf.append(" alpha=\"");
					strbuf.append(child.getNodeValue());
					strbuf.append("\"");
				}
			}
			child = attributes.getNamedItem("crypt");
			if (child != null) {
				strbuf.append(" crypt=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			NodeList children = node.getChildNodes();
			if (children.getLength() > 0) {
				strbuf.append(childrenToXml(children));
				strbuf.append("        </image>\n");
			} else {
				strbuf.append(" />\n");
			}
		}
		return strbuf;
	}

	//
	// <sprite>または<image>要素の子を文字列に変換します。
	//
	// @param children 変換する要素の子リストです。
	// @return 対応する文字列です。
	//
	StringBuffer childrenToXml(NodeList children) {

		// Writes one nested level only: each sprite or image child closes itself, so its own
		// children are not written. The output begins with > to close the caller's open tag.
		String name = null;
		Node child = null;
		StringBuffer strbuf = new StringBuffer();

		strbuf.append(">\n");
		int childCount = children.getLength();
		for (int i = 0; i < childCount; i++) {
			Node node = children.item(i);
			name = node.getNodeName();
			// After a script runs, its generated element is handled as if it had been the child
			// itself.
			if (name.equals("script")) {
				child = resolveScript(node);
				if (child != null) {
					node = child;
					name = node.getNodeName();
				}
			}
			if (name.equals("sprite")) {
				strbuf.append("          <");
				strbuf.append(name);
				NamedNodeMap attributes = node.getAttributes();
				if (attributes != null) {
					child = attributes.getNamedItem("name");
					if (child != null) {
						strbuf.append(" name=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
					child = attributes.getNamedItem("x");
					if (child != null) {
						strbuf.append(" x=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
					child = attributes.getNamedItem("y");
					if (child != null) {
						strbuf.append(" y=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
					child = attributes.getNamedItem("alpha");
					if (child != null) {
						if (Float.parseFloat(child.getNodeValue()) < 1.0f) {
							strbuf.append(" alpha=\"");
							strbuf.append(child.getNodeValue());
							strbuf.append("\"");
						}
					}
				}
				strbuf.append(" />\n");
			} else if (name.equals("image")) {
				strbuf.append("          <");
				strbuf.append(name);
				NamedNodeMap attributes = node.getAttributes();
				if (attributes != null) {
					child = attributes.getNamedItem("src");
					if (child != null) {
						strbuf.append(" src=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
					child = attributes.getNamedItem("x");
					if (child != null) {
						strbuf.append(" x=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
					child = attributes.getNamedItem("y");
					if (child != null) {
						strbuf.append(" y=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
					child = attributes.getNamedItem("alpha");
					if (child != null) {
						if (Float.parseFloat(child.getNodeValue()) < 1.0f) {
							strbuf.append(" alpha=\"");
							strbuf.append(child.getNodeValue());
							strbuf.append("\"");
						}
					}
					child = attributes.getNamedItem("crypt");
					if (child != null) {
						strbuf.append(" crypt=\"");
						strbuf.append(child.getNodeValue());
						strbuf.append("\"");
					}
				}
				strbuf.append(" />\n");
			}
		}
		return strbuf;
	}

	//
	// <select>要素を文字列に変換します。
	//
	// @param node <select>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer selectToXml(Node node) {

		// A select with no children produces nothing. Its attributes are read without a null
		// check, so the node must be an element.
		Node child = null;
		StringBuffer strbuf = new StringBuffer();

		NodeList children = node.getChildNodes();
		if (children.getLength() > 0) {
			strbuf.append("      <select");
			NamedNodeMap attributes = node.getAttributes();
			child = attributes.getNamedItem("name");
			if (child != null) {
				strbuf.append(" name=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("region");
			if (child != null) {
				strbuf.append(" region=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("color");
			if (child != null) {
				strbuf.append(" color=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			// Unlike on sprites and images, alpha here is copied with no range filter.
			child = attributes.getNamedItem("alpha");
			if (child != null) {
				strbuf.append(" alpha=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			strbuf.append(">\n");
			int childCount = children.getLength();
			for (int i = 0; i < childCount; i++) {
				Node n = children.item(i);
				String name = n.getNodeName();
				// Only text and option children are written; script children of the select itself
				// are not resolved here.
				if (name.equals("text")) {
					strbuf.append(textToXml(n));
				}
				if (name.equals("option")) {
					strbuf.append(optionToXml(n));
				}
			}
			strbuf.append("      </select>\n");
		}
		return strbuf;
	}

	//
	// <option>要素を文字列に変換します。
	//
	// @param node <option>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer optionToXml(Node node) {

		Node child = null;
		StringBuffer strbuf = new StringBuffer();

		// The value attribute and the body are written only when the option has children; the body
		// mixes raw text, variable values and font markup.
		strbuf.append("        <option");
		NodeList children = node.getChildNodes();
		if (children.getLength() > 0) {
			NamedNodeMap attributes = node.getAttributes();
			child = attributes.getNamedItem("value");
			if (child != null) {
				strbuf.append(" value=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			strbuf.append(">");

			int childCount = children.getLength();
			for (int j = 0; j < childCount; j++) {
				Node childNode = children.item(j);
				String childName = childNode.getNodeName();
				if (childName.equals("script")) {
					child = resolveScript(childNode);
					if (child != null) {
						childNode = child;
						childName = childNode.getNodeName();
					}
				}
				// A var child is replaced by the current value of its variable instead of being
				// written as an element.
				if (childName.equals("#text")) {
					strbuf.append(childNode.getNodeValue());
				} else if (childName.equals("var")) {
					strbuf.append(varValue(childNode));
				} else if (childName.equals("font")) {
					strbuf.append(fontToXml(childNode));
				}
			}
			strbuf.append("</option>\n");
		}
		return strbuf;
	}

	//
	// <textstream>要素を文字列に変換します。
	//
	// @param node <textstream>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer textStreamToXml(Node node) {

		Node child = null;
		StringBuffer strbuf = new StringBuffer();

		// Returns an empty buffer when the stream has no children, no region attribute, or the
		// excluded region. For example, with excludedRegion "msg", a stream with region="msg" is
		// left out.
		NodeList children = node.getChildNodes();
		if (children.getLength() > 0) {
			NamedNodeMap attributes = node.getAttributes();
			child = attributes.getNamedItem("region");
			if (child != null) {
				String regionName = child.getNodeValue();
				if (excludedRegion.equals(regionName)) {
					return strbuf;
				}
				strbuf.append("      <textstream");
				strbuf.append(" region=\"");
				strbuf.append(regionName);
				strbuf.append("\"");
			} else {
				return strbuf;
			}
			// wait is always saved as off, whatever the source stream held.
			strbuf.append(" wait=\"off\">\n");
			int childCount = children.getLength();
			for (int i = 0; i < childCount; i++) {
				Node n = children.item(i);
				String name = n.getNodeName();
				if (name.equals("text")) {
					strbuf.append(textToXml(n));
				}
			}
			strbuf.append("      </textstream>\n");
		}
		return strbuf;
	}

	//
	// <text>要素を文字列に変換します。
	//
	// @param node <text>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer textToXml(Node node) {

		Node child = null;
		StringBuffer strbuf = new StringBuffer();

		// Unlike the other helpers, this one writes <text> even when the element has no children,
		// giving <text></text>.
		strbuf.append("        <text>");
		NodeList children = node.getChildNodes();
		int childCount = children.getLength();
		for (int j = 0; j < childCount; j++) {
			Node n = children.item(j);
			String name = n.getNodeName();
			if (name.equals("script")) {
				child = resolveScript(n);
				if (child != null) {
					n = child;
					name = n.getNodeName();
				}
			}
			// Text node values are appended as they are, and each var child adds its variable's
			// current value.
			if (name.equals("#text")) {
				strbuf.append(n.getNodeValue());
			} else if (name.equals("var")) {
				strbuf.append(varValue(n));
			} else if (name.equals("font")) {
				strbuf.append(fontToXml(n));
			}
		}
		strbuf.append("</text>\n");
		return strbuf;
	}

	//
	// <font>要素を文字列に変換します。
	//
	// @param node <font>要素を表すノードです。
	// @return 対応する文字列です。
	//
	StringBuffer fontToXml(Node node) {

		// Copies face, style, size, color, scolor and rsize when present, then the text and
		// variable content; any other child element inside the font is dropped.
		Node child = null;
		StringBuffer strbuf = new StringBuffer();
		NamedNodeMap attributes = node.getAttributes();

		if (attributes != null) {
			strbuf.append("<font");
			child = attributes.getNamedItem("face");
			if (child != null) {
				strbuf.append(" face=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("style");
			if (child != null) {
				strbuf.append(" style=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("size");
			if (child != null) {
				strbuf.append(" size=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("color");
			if (child != null) {
				strbuf.append(" color=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("scolor");
			if (child != null) {
				strbuf.append(" scolor=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			child = attributes.getNamedItem("rsize");
			if (child != null) {
				strbuf.append(" rsize=\"");
				strbuf.append(child.getNodeValue());
				strbuf.append("\"");
			}
			strbuf.append(">");
			NodeList children = node.getChildNodes();
			int childCount = children.getLength();
			for (int j = 0; j < childCount; j++) {
				Node n = children.item(j);
				String name = n.getNodeName();
				if (name.equals("script")) {
					child = resolveScript(n);
					if (child != null) {
						n = child;
						name = n.getNodeName();
					}
				}
				if (name.equals("#text")) {
					strbuf.append(n.getNodeValue());
				} else if (name.equals("var")) {
					strbuf.append(varValue(n));
				}
			}
			strbuf.append("</font>");
		}
		return strbuf;
	}

	//
	// <var>要素の値を文字列に変換します。
	//
	// @param node <var>要素を表すノードです。
	// @return 変数の値を表す文字列です。
	//
	String varValue(Node node) {
		// Looks the name up in the shared variables table. An unset name gives null, which
		// StringBuffer.append writes as the four letters null; a node with no name attribute gives
		// an empty string.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			Node attr = attributes.getNamedItem("name");
			if (attr != null) {
				return (String) variables.get(attr.getNodeValue());
			}
		}
		return "";
	}

	//
	// スクリプトを解決します。
	//
	// @param node <script> 要素を表すノードです。
	// @return 実行されたノードです。
	//
	Node resolveScript(Node node) {
		// Chooses the engine by the language attribute, matched case-sensitively against Scheme or
		// ECMAScript; any other value, such as javascript, or a missing attribute falls back to
		// Scheme.
		NamedNodeMap attributes = node.getAttributes();
		if (attributes != null) {
			Node attr = attributes.getNamedItem("language");
			if (attr != null) {
				String language = attr.getNodeValue();
				if (language.equals("Scheme")) {
					return runScheme(node);
				} else if (language.equals("ECMAScript")) {
					return runEcmaScript(node);
				}
			}
		}
		return runScheme(node);
	}

	//
	// ECMAScriptを実行します。
	// 
	// @param node <script>要素を表すノードです。
	// @return 生成されたdocument要素のノードです。
	//
	Node runEcmaScript(Node node) {
		// Runs each CDATA child in turn: the current variables are loaded into the engine, the
		// script is evaluated, and its document result, prefixed with a Shift_JIS XML declaration,
		// is parsed by the inherited builder. With two CDATA sections the second run wins: its
		// root is returned and only its results are copied into variables.
		Element root = null;
		NodeList children = null;
		Node child = null;
		StringBuffer strbuf = new StringBuffer();
		Hashtable results = null;
		Document document = null;

		// Without the engine, null is returned and callers are left with the unresolved script
		// node.
		if (ecmaScript == null) {
			return null;
		}
		children = node.getChildNodes();
		int childCount = children.getLength();
		for (int i = 0; i < childCount; i++) {
			child = children.item(i);
			if (child.getNodeName().equals("#cdata-section")) {
				String script = child.getNodeValue();
				ecmaScript.loadVariables(variables);
				results = ecmaScript.evaluate(script);
				strbuf.setLength(0);
				strbuf.append("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n");
				strbuf.append(results.get("document"));
				// A parse failure prints the stack trace and ends the whole process. A results
				// table without document produces the text null, which is not well-formed XML, so
				// that case exits too.
				try {
					document = builder.parse(new InputSource(new StringReader(strbuf.toString())));
				} catch (SAXException e) {
					e.printStackTrace();
					System.exit(1);
				} catch (IOException e) {
					e.printStackTrace();
					System.exit(1);
				}
				root = document.getDocumentElement();
			}
		}

		// Every result, document included, is escaped with HtmlEscaper and stored as a variable,
		// overwriting any variable with the same name.
		if (results != null) {
			Enumeration keys = results.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = HtmlEscaper.escapeHtml((String) results.get(key));
				variables.put(key, value);
			}
		}
		// This runs even when no CDATA section was found, so it also removes any existing variable
		// named document.
		variables.remove("document");
		return root;
	}

	//
	// Schemeを実行します。
	// 
	// @param node <script>要素を表すノードです。
	// @return 生成されたdocument要素のノードです。
	//
	Node runScheme(Node node) {
		// Follows the same steps as runEcmaScript, using defineAll and evaluateSource on the
		// Scheme environment. The Shift_JIS declaration, the exit on parse failure, the escaping
		// of results and the removal of document all match.
		Element root = null;
		NodeList children = null;
		Node child = null;
		StringBuffer strbuf = new StringBuffer();
		Hashtable results = null;
		Document document = null;

		if (scheme == null) {
			return null;
		}
		children = node.getChildNodes();
		int childCount = children.getLength();
		for (int i = 0; i < childCount; i++) {
			child = children.item(i);
			if (child.getNodeName().equals("#cdata-section")) {
				String script = child.getNodeValue();
				scheme.defineAll(variables);
				results = scheme.evaluateSource(script);
				strbuf.setLength(0);
				strbuf.append("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n");
				strbuf.append(results.get("document"));
				try {
					document = builder.parse(new InputSource(new StringReader(strbuf.toString())));
				} catch (SAXException e) {
					e.printStackTrace();
					System.exit(1);
				} catch (IOException e) {
					e.printStackTrace();
					System.exit(1);
				}
				root = document.getDocumentElement();
			}
		}

		if (results != null) {
			Enumeration keys = results.keys();
			while (keys.hasMoreElements()) {
				String key = (String) keys.nextElement();
				String value = HtmlEscaper.escapeHtml((String) results.get(key));
				variables.put(key, value);
			}
		}
		variables.remove("document");
		return root;
	}
}
