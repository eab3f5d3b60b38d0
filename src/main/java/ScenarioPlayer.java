/*
 * Interprets an XML scenario. loadConfig reads the layout, the font, the prompt settings and which
 * scenario file to play; createScreen and createStage then build the text surface and the animated
 * panel. runScenario walks the scenario's elements down through the scene, cut, textstream and
 * text handlers. Progress lives in the shared ScenarioCursor as one state value plus one index per
 * nesting level. A run that stops for input or a selection resumes when runScenario is called
 * again, replaying down the saved indices without redrawing. Variables also live in the cursor;
 * those set through history elements are written to an XML file and reloaded on start.
 */
import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Relies on the inherited loadDocument, getAttributeValue and baseUrl, and on the noValue,
 * falseValue and offValue strings. Every on/off attribute compared against those three strings
 * counts as off only on a match and as on for any other value.
 */
public class ScenarioPlayer extends XmlHelper {

	/**
	 * State codes stored in gameState.state. The walking loops keep going only while the state is
	 * STATE_RUNNING. Any other value makes them break without advancing their index, which lets
	 * runScenario re-enter the same element later.
	 */
	int STATE_RUNNING = 0;
	int STATE_SUSPENDED = 1;
	int STATE_AWAIT_INPUT = 2;
	int STATE_SELECT_PENDING = 3;
	int STATE_SELECTING = 4;
	int STATE_TRANSITION = 5;
	int STATE_TACTICS = 6;
	int STATE_ENDED = 7;
	int STATE_IDLE = -1;
	
	/**
	 * Read from the prompt element's wait attribute and passed to the TransitionPanel in
	 * createStage.
	 */
	int promptInterval;
	/**
	 * Milliseconds slept between drawing steps of a text line when delayed text is on; read from
	 * the default-font wait attribute.
	 */
	int textInterval;
	
	/**
	 * When false, sounds, waits, effects, transitions and tactics are skipped, and text lines
	 * finish at once without pausing for input. After construction only setSkipMode writes it, and
	 * only to true.
	 */
	boolean skipAllowed;

	/**
	 * Nothing here sets it to true. The typing loop in handleText checks it after each sleep,
	 * jumps the line ahead and clears it again.
	 */
	boolean advanceRequested;

	int layoutWidth;
	int layoutHeight;

	/**
	 * Read from the prompt element's dalpha attribute and passed to TextEffects in createScreen.
	 */
	float promptAlpha;
	/**
	 * Variable name under which setSelectedValue stores the player's choice; handleSelect takes it
	 * from the select element's name attribute.
	 */
	String selectedName;
	TextEffects screen;
	TransitionPanel stage;
	ScenarioCursor gameState;
	HistoryWriter history;
	Node defaultFontNode;
	Document scenarioDocument;
	Element scenarioRoot;
	/**
	 * Copy of gameState.cutNode with sprite positions edited by moveSprite. handleTextStream and
	 * handleSelect move it into gameState.cutNode and clear it, and handleImageList clears it when
	 * a new image list replaces the cut.
	 */
	Node spriteSnapshot;
	/**
	 * A relative path, so the history file is read and written in the process's working directory.
	 */
	String historyPath = "./data/history.xml";
	JFrame frame;
	JTextArea logArea;
	SoundPlayer2 audio;
	BattleMap platoon;
	Arrow arrow;

	/**
	 * isRunning, isAwaitingInput, isSelecting and isIdle each compare the cursor state against a
	 * single code.
	 */
	boolean isRunning() {
		if (gameState.state == STATE_RUNNING) {
			return true;
		}
		return false;
	}

	boolean isAwaitingInput() {
		if (gameState.state == STATE_AWAIT_INPUT) {
			return true;
		}
		return false;
	}

	boolean isSelecting() {
		if (gameState.state == STATE_SELECTING) {
			return true;
		}
		return false;
	}

	boolean isIdle() {
		if (gameState.state == STATE_IDLE) {
			return true;
		}
		return false;
	}

	/**
	 * Sets up audio and a fresh cursor with text delays, transition delays and skipAllowed all on.
	 * screen and stage stay unset until createScreen and createStage run, and most handlers
	 * dereference both.
	 */
	public ScenarioPlayer(JFrame frame, JTextArea logArea, BattleMap platoon, Arrow arrow) {
		this.frame = frame;
		this.logArea = logArea;
		this.platoon = platoon;
		this.arrow = arrow;
		this.selectedName = null;
		this.audio = new SoundPlayer2();
		this.gameState = new ScenarioCursor(this.frame);
		this.gameState.resetState();
		this.spriteSnapshot = null;
		this.screen = null;
		this.gameState.textDelayOn = true;
		this.skipAllowed = true;
		this.gameState.transitionDelayOn = true;
		this.advanceRequested = false;
	}

	/**
	 * Reads the config's top-level elements in any order. root-layout gives the canvas size,
	 * default-font the text style and typing delay, prompt the prompt timing and alpha, and
	 * scenario the file to play; that file is parsed at once and the state is set to running. Must
	 * run before createScreen, which needs defaultFontNode and the layout size.
	 */
	void loadConfig(String src) {
		Document document = loadDocument(src);
		Element docElement = document.getDocumentElement();
		NodeList children = docElement.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("root-layout")) {
				NamedNodeMap attrs = child.getAttributes();
				this.layoutWidth = Integer.parseInt(getAttributeValue(attrs, "width"));
				this.layoutHeight = Integer.parseInt(getAttributeValue(attrs, "height"));
			} else if (tag.equals("default-font")) {
				this.defaultFontNode = child;
				NamedNodeMap attrs = child.getAttributes();
				this.textInterval = Integer.parseInt(this.getAttributeValue(attrs, "wait"));
			} else if (tag.equals("prompt")) {
				NamedNodeMap attrs = child.getAttributes();
				this.promptInterval = Integer.parseInt(this.getAttributeValue(attrs, "wait"));
				this.promptAlpha = Float.parseFloat(this.getAttributeValue(attrs, "dalpha"));
			} else if (tag.equals("scenario")) {
				NamedNodeMap attrs = child.getAttributes();
				this.gameState.fileName = getAttributeValue(attrs, "src");
				this.scenarioDocument = loadDocument(this.gameState.fileName);
				this.scenarioRoot = this.scenarioDocument.getDocumentElement();
				// Without a scenario element the state is not changed here and scenarioRoot stays
				// unset.
				gameState.state = this.STATE_RUNNING;
			}
		}
		// Runs last, so the history file's variables reach the cursor through loadVariables after
		// the scenario is chosen.
		this.history = this.loadHistory();
	}

	/**
	 * Restores a saved game from target. It stops sound and animation, empties the cursor,
	 * sprites, text blocks and images, rebuilds sprites and the first scene block from the save,
	 * and then takes the cursor values with loadFromNode. Needs both screen and stage to exist.
	 */
	void loadScenario(URL target) {
		this.audio.stopAll();
		Document document = loadDocumentFrom(target);
		Element docElement = document.getDocumentElement();
		this.stage.stopAnimation();
		this.gameState.resetState();
		this.gameState.variables.clear();
		this.gameState.clearSprites();
		this.screen.blocks.clear();
		this.screen.frames.clear();
		this.screen.unloadAllImages();
		this.loadSprites(docElement);
		// The save's scene block runs while the cursor is still freshly reset; loadFromNode
		// afterwards overwrites the cursor with the saved values.
		Node sceneBlock = this.findChildNode(docElement, "scene");
		this.runSceneBlock(sceneBlock);
		this.stage.startAnimation();
		this.gameState.loadFromNode(docElement);
		// Text positions are zeroed, so a restored text stream plays again from its first child
		// rather than from the middle of a line.
		gameState.textStreamIndex = 0;
		this.gameState.textIndex = 0;
		this.gameState.textCount = 0;
		// Music restarts from the bgm name and gain that loadFromNode put in the cursor.
		this.startBgm(this.gameState.bgmName, this.gameState.gain);
		this.history = this.loadHistory();
		// Reparsed from the restored file name, so runScenario walks the file the save came from.
		this.scenarioDocument = loadDocument(this.gameState.fileName);
		this.scenarioRoot = this.scenarioDocument.getDocumentElement();
		this.applyTitle();
		// A save taken while awaiting input resumes as running with dirty set. handleCut then
		// skips clearing the screen, and it clears dirty when it finishes.
		if (isAwaitingInput()) {
			gameState.state = STATE_RUNNING;
			gameState.dirty = true;
		}
	}

	/**
	 * Returns a writer over the history document at historyPath, after handing its root to the
	 * cursor's loadVariables. A missing file is first created holding an empty history element in
	 * Shift_JIS. Returns null if that write fails, and handleVariable then skips all history
	 * writes.
	 */
	HistoryWriter loadHistory() {
		Document document = null;
		File fd = new File(historyPath);
		if (fd.exists()) {
			document = loadDocument(historyPath);
			Element docElement = document.getDocumentElement();
			this.gameState.loadVariables(docElement);
			return new HistoryWriter(docElement);
		}
		try {
	      FileOutputStream fout = new FileOutputStream(historyPath);
	      PrintStream ps = new PrintStream(fout, false, "Shift_JIS");
	      ps.println("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>");
	      ps.println("<history></history>");
	      ps.flush();
	      ps.close();
	      document = loadDocument(historyPath);
		} catch (IOException e) {
			e.printStackTrace();
		}
		// document is still null here when creating the file threw.
		if (document != null) {
			Element docElement = document.getDocumentElement();
			this.gameState.loadVariables(docElement);
			return new HistoryWriter(docElement);
		}
		return null;
	}

	/**
	 * Loads each top-level sprite element of a saved document into the screen by name and source.
	 * Elements lacking a name or src, or with either one empty, are skipped; crypt is off when
	 * absent.
	 */
	void loadSprites(Node sceneBlock) {
		NodeList children = sceneBlock.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("sprite")) {
				String source = null;
				String label = null;
				boolean crypt = false;
				NamedNodeMap attrs = child.getAttributes();
				label = getAttributeValue(attrs, "name");
				source = getAttributeValue(attrs, "src");
				String value = getAttributeValue(attrs, "crypt");
				if (label == null || source == null) continue;
				if (label.equals("") || source.equals("")) continue;
				if (value != null) {
					if (value.equals(this.noValue) || value.equals(this.falseValue) || value.equals(this.offValue)) {
						crypt = false;
					} else {
						crypt = true;
					}
				}
				this.screen.loadImage(label, source, crypt);
			}
		}
	}

	/**
	 * Processes the scenario XML until input or selection needs to pause.
	 */
	void runScenario() {
		// Resume protocol, entry side. A run stopped for input becomes suspended and one stopped
		// at a selection becomes select-pending, so the walk below replays down the saved indices
		// without redrawing. A run that ended at tactics starts running again.
		if (gameState.state == STATE_AWAIT_INPUT) {
			gameState.state = STATE_SUSPENDED;
		} else if (gameState.state == STATE_SELECTING) {
			gameState.state = STATE_SELECT_PENDING;
		} else if (gameState.state == this.STATE_ENDED) {
			gameState.state = this.STATE_RUNNING;
		}
		NodeList children = scenarioRoot.getChildNodes();
		// scenarioIndex lives in the cursor, so each call continues at the element where the
		// previous one stopped.
		while (gameState.scenarioIndex < children.getLength()) {
			Node child = children.item(gameState.scenarioIndex);
			String tag = child.getNodeName();
			// A script element is replaced by whatever node the cursor's resolveScript returns. If
			// that is null, the tag stays script and no branch matches.
			if (tag.equals("script")) {
				child = this.resolveScript(child);
				if (child != null) {
					tag = child.getNodeName();
				}
			}
			if (tag.equals("sound")) {
				this.playSound(child);
			} else if (tag.equals("bgm")) {
				this.handleBgm(child);
			} else if (tag.equals("scene")) {
				this.runSceneBlock(child);
			} else if (tag.equals("goto")) {
				// A successful goto has already pointed scenarioIndex at the target scene, so
				// continue skips the increment and that scene runs next. A failed goto falls
				// through and is stepped over.
				if (tryJumpToScene(child, children)) continue;
			} else if (tag.equals("load")) {
				// After a load the loop reads the new document's children, and continue keeps
				// whatever index the cursor's open left.
				if (this.tryLoadScenario(child)) {
					children = scenarioRoot.getChildNodes();
					continue;
				}
			} else if (tag.equals("var")) {
				this.handleVariable(child, false);
			} else if (tag.equals("history")) {
				this.handleVariable(child, true);
			} else if (tag.equals("sprite")) {
				this.handleSprite(child);
			} else if (tag.equals("saveon")) {
				this.setSaveEnabled(child);
			} else if (tag.equals("skipon")) {
				this.setSkipMode(child);
			} else if (tag.equals("wait")) {
				this.handleWait(child);
			} else if (tag.equals("tactics")) {
				this.runTactics(child);
			}
			// Any handler that leaves the running state stops the walk here, before the index
			// advances, so the same element is re-entered on resume.
			if (gameState.state != STATE_RUNNING) {
				break;
			}
			gameState.scenarioIndex++;
		}
		// Resume protocol, exit side. Suspended becomes awaiting input, select-pending becomes
		// selecting, tactics becomes ended, and anything else becomes idle, including running off
		// the end of the document.
		if (gameState.state == STATE_SUSPENDED) {
			gameState.state = STATE_AWAIT_INPUT;
		} else if (gameState.state == STATE_SELECT_PENDING) {
			gameState.state = STATE_SELECTING;
		} else if (gameState.state == this.STATE_TACTICS) {
			gameState.state = this.STATE_ENDED;
		} else {
			gameState.state = STATE_IDLE;
		}
	}

	/**
	 * Hands the variables to the battle map and parses the element there. It then stops the stage
	 * animation and shows the arrow's card named Platoonform. The state is left at tactics, so
	 * runScenario stops and reports ended.
	 */
	void runTactics(Node target) {
		this.audio.stopAll();
		// With skipAllowed false, or without a battle map or arrow, the element does nothing
		// beyond stopping sound and is stepped over.
		if (this.skipAllowed == false) {
			return;
		}
		if (this.platoon == null) {
			return;
		}
		if (this.arrow == null) {
			return;
		}
		this.gameState.state = this.STATE_TACTICS;
		// Advanced here because runScenario breaks without advancing; the next run after the
		// battle therefore starts at the following element.
		this.gameState.scenarioIndex++;
		this.platoon.saveData = this.gameState.variables;
		this.platoon.parseScenario(target);
		this.stage.stopAnimation();
		this.arrow.cards.show(arrow, "Platoonform");
		this.arrow.platoonScreen.afterLoad();
	}

	/**
	 * Every eq child must match and every ne child must not; the first failing check returns false
	 * without loading. When all checks pass and src is present, the cursor opens that file, the
	 * document is reparsed, the state is set to running and the window title is updated.
	 */
	boolean tryLoadScenario(Node target) {
		boolean b = false;
		NodeList children = target.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("eq")) {
				b = this.isConditionMet(child);
				if (b == false) return false;
			}
			if (tag.equals("ne")) {
				b = this.isConditionUnmet(child);
				if (b == false) return false;
			}
		}
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("src");
			if (node != null) {
				this.gameState.open(node.getNodeValue());
				this.scenarioDocument = loadDocument(this.gameState.fileName);
				this.scenarioRoot = this.scenarioDocument.getDocumentElement();
				gameState.state = this.STATE_RUNNING;
				this.applyTitle();
				return true;
			}
		}
		return false;
	}

	/**
	 * With a name and src, the image is loaded and recorded in the cursor. With a name, no src and
	 * remove set to yes or true, it is unloaded and forgotten. src wins over remove when both are
	 * given.
	 */
	void handleSprite(Node target) {
		String source = null;
		String label = null;
		String rm = null;
		boolean crypt = false;
		StringBuffer sb = new StringBuffer();
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("src");
			if (node != null) {
				source = node.getNodeValue();
			}
			node = attributes.getNamedItem("name");
			if (node != null) {
				label = node.getNodeValue();
			}
			node = attributes.getNamedItem("remove");
			if (node != null) {
				rm = node.getNodeValue();
			}
			node = attributes.getNamedItem("crypt");
			if (node != null) {
				String value = node.getNodeValue();
				if (value.equals(this.noValue) || value.equals(this.falseValue) || value.equals(this.offValue)) {
					crypt = false;
				} else {
					crypt = true;
				}
			}
			if (label != null) {
				if (source != null) {
					this.screen.loadImage(label, source, crypt);
					this.gameState.putSprite(label, source, crypt);
				} else if (rm != null && (rm.equals("yes") || rm.equals("true"))) {
					this.screen.unloadImage(label);
					this.gameState.removeSprite(label);
				}
			}
			// Checked apart from the name branch, so remove set to all clears every sprite with or
			// without a name.
			if (rm != null && rm.equals("all")) {
				this.screen.unloadAllImages();
				this.gameState.clearSprites();
			}
		}
	}

	/**
	 * Sets, reads or removes one variable and returns its value as a text node created in the
	 * scenario document, or null when there is no value. Text callers depend on this: a var
	 * element with only a name is swapped for a text node holding the current value. With rebuild
	 * true, the pair is also stored in history and the whole history file is rewritten.
	 */
	Node handleVariable(Node target, boolean rebuild) {
		String name = null;
		String value = null;
		String removerequest = null;
		NodeList children = target.getChildNodes();
		if (children.getLength() > 0) {
			// Each text child overwrites the previous one, so the last text child wins; a value
			// attribute read below overrides any text.
			for (int j = 0; j < children.getLength(); j++) {
				Node child = children.item(j);
				String tag = child.getNodeName();
				if (tag.equals("#text")) {
					value = child.getNodeValue();
				}
			}
		}
		NamedNodeMap attrdata = target.getAttributes();
		if (attrdata != null) {
			Node b = attrdata.getNamedItem("name");
			if (b != null) {
				name = b.getNodeValue();
			}
			b = attrdata.getNamedItem("value");
			if (b != null) {
				value = b.getNodeValue();
			}
			b = attrdata.getNamedItem("remove");
			if (b != null) {
				removerequest = b.getNodeValue();
			}
			if (name != null) {
				if (value != null) {
					this.gameState.variables.put(name, value);
				} else {
					// With no value given, the current value is looked up so it can be returned
					// for substitution; an unset name leaves value null.
					value = (String)this.gameState.variables.get(name);
				}
				// Removal follows the put or lookup, so the returned node still holds the old
				// value. Example: x is 5 and the element has name x and remove yes; x is deleted
				// and a text node holding 5 is returned.
				if (removerequest != null && (removerequest.equals("yes") || removerequest.equals("true"))) {
					this.gameState.variables.remove(name);
				}
			}
			// The history file is rewritten even when no name or value was given, from the
			// writer's current contents.
			if (this.history != null && rebuild) {
				if (name != null && value != null) {
					this.history.variables.put(name, value);
				}
				try {
					FileOutputStream fout = new FileOutputStream(this.historyPath);
					PrintStream ps = new PrintStream(fout, false, "Shift_JIS");
					ps.print("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n");
					ps.print(this.history.toXml());
					ps.flush();
					ps.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// remove set to all resets the variables to a copy of the history variables, so only
		// values written through history elements survive.
		if (removerequest != null && removerequest.equals("all")) {
			this.gameState.variables.clear();
			Enumeration iter = this.history.variables.keys();
			while (iter.hasMoreElements()) {
				String k = (String)iter.nextElement();
				String v = (String)this.history.variables.get(k);
				this.gameState.variables.put(k, v);
			}
		}
		if (value != null) {
			return this.scenarioDocument.createTextNode(value);
		}
		return null;
	}

	/**
	 * Negation of isConditionMet. A condition missing its name or value attribute, or naming an
	 * unset variable, counts as unmet, so this returns true.
	 */
	boolean isConditionUnmet(Node target) {
		boolean b = this.isConditionMet(target);
		if (b) {
			return false;
		}
		return true;
	}

	/**
	 * True only when both name and value attributes exist, the variable is set, and its string
	 * equals value exactly. Example: with rank set to 3, value 3 gives true and value 03 gives
	 * false.
	 */
	boolean isConditionMet(Node target) {
		String name = null;
		String expect = null;
		String got = null;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("name");
			if (node == null) {
				return false;
			}
			name = node.getNodeValue();
			node = attributes.getNamedItem("value");
			if (node == null) {
				return false;
			}
			expect = node.getNodeValue();
			got = (String)this.gameState.variables.get(name);
			if (got == null) return false;
			if (expect.equals(got)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A missing value attribute leaves the cursor's save flag unchanged.
	 */
	void setSaveEnabled(Node target) {
		String imode = null;
		NamedNodeMap attributes = target.getAttributes();
		imode = this.getAttributeValue(attributes, "value");
		if (imode != null) {
			if (imode.equals(this.noValue) || imode.equals(this.falseValue) || imode.equals(this.offValue)) {
				this.gameState.saveEnabled = false;
			} else {
				this.gameState.saveEnabled = true;
			}
		}
	}

	/**
	 * A missing value attribute changes neither flag.
	 */
	void setSkipMode(Node target) {
		String imode = null;
		NamedNodeMap attributes = target.getAttributes();
		imode = this.getAttributeValue(attributes, "value");
		if (imode != null) {
			if (imode.equals(this.noValue) || imode.equals(this.falseValue) || imode.equals(this.offValue)) {
				// Only gameState.skipEnabled follows the value. skipAllowed is set to true on an
				// off value and left alone otherwise.
				this.gameState.skipEnabled = false;
				this.skipAllowed = true;
			} else {
				this.gameState.skipEnabled = true;
			}
		}
	}

	/**
	 * Builds the text surface from the layout size, baseUrl, promptAlpha and the default font. The
	 * default-font element must carry anti-alias, face, style, size, color and scolor; size is
	 * parsed as an integer and both colors go through parseColor. Call after loadConfig and before
	 * createStage.
	 */
	TextEffects createScreen() {
		NamedNodeMap attributes = this.defaultFontNode.getAttributes();
		String value = this.getAttributeValue(attributes, "anti-alias");
		boolean antiAlias = false;
		if (value.equals(this.noValue) || value.equals(this.falseValue) || value.equals(this.offValue)) {
			antiAlias = false;
		} else {
			antiAlias = true;
		}
		this.screen = new TextEffects(this.layoutWidth, this.layoutHeight, this.baseUrl, this.promptAlpha);
		this.screen.setStyle(
			getAttributeValue(attributes, "face"),
			getAttributeValue(attributes, "style"),
			Integer.parseInt(getAttributeValue(attributes, "size")),
			this.parseColor(getAttributeValue(attributes, "color")),
			this.parseColor(getAttributeValue(attributes, "scolor")),
			8,
			antiAlias
		);
		return this.screen;
	}

	/**
	 * The stage shares this player's screen and cursor, so createScreen must run first or the
	 * stage receives null.
	 */
	TransitionPanel createStage() {
		this.stage = new TransitionPanel(this.layoutWidth, this.layoutHeight, this.promptInterval, this.screen, this.gameState);
		return this.stage;
	}

	/**
	 * Stores the chosen value under the name the last select declared, and drops the pending
	 * select node.
	 */
	void setSelectedValue(String selected) {
		this.gameState.variables.put(this.selectedName, selected);
		this.gameState.selectNode = null;
	}

	/**
	 * The title comes from the scenario root's name attribute; without one the frame keeps its old
	 * title.
	 */
	void applyTitle() {
		String title = this.getAttributeValue(this.scenarioRoot.getAttributes(), "name");
		if (title != null) {
			this.frame.setTitle(title);
		}
	}

	Node resolveScript(Node script) {
		return this.gameState.resolveScript(script);
	}

	/**
	 * Checks conditions the same way as tryLoadScenario. On success it searches the siblings for
	 * the first scene whose name equals the scene attribute, resets the cursor and points
	 * scenarioIndex at that scene. A missing scene attribute or no matching scene returns false
	 * and leaves the index alone.
	 */
	boolean tryJumpToScene(Node target, NodeList siblings) {
		boolean b = false;
		NodeList children = target.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("eq")) {
				b = this.isConditionMet(child);
				if (b == false) return false;
			}
			if (tag.equals("ne")) {
				b = this.isConditionUnmet(child);
				if (b == false) return false;
			}
		}
		String next = null;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("scene");
			if (node != null) {
				next = node.getNodeValue();
			} else {
				return false;
			}
		} else {
			return false;
		}
		String label = null;
		int length2 = siblings.getLength();
		for (int j = 0; j < length2; j++) {
			Node sibling = siblings.item(j);
			String tag = sibling.getNodeName();
			if (tag.equals("scene")) {
				NamedNodeMap attrs = sibling.getAttributes();
				if (attrs != null) {
					Node node = attrs.getNamedItem("name");
					if (node != null) {
						label = node.getNodeValue();
						if (next.equals(label)) {
							this.gameState.resetState();
							this.gameState.scenarioIndex = j;
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Sleeps on the calling thread for the value attribute in milliseconds, blocking the whole
	 * scenario walk. Skipped when skipAllowed or transition delays are off; a missing or
	 * non-positive value sleeps nothing.
	 */
	void handleWait(Node target) {
		if (this.skipAllowed == false) {
			return;
		}
		if (this.gameState.transitionDelayOn == false) {
			return;
		}
		int duration = 0;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("value");
			if (node != null) {
				duration = Integer.parseInt(node.getNodeValue());
			}
			if (duration > 0) {
				try {
					Thread.sleep(duration);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs a scene's children: layouts, cuts, sound, variables, sprites, flags and waits.
	 * sceneIndex is reset to zero only when the scene reaches its end still running, so a
	 * suspended scene resumes at the cut that stopped it.
	 */
	void runSceneBlock(Node scene) {
		NodeList children = scene.getChildNodes();
		int length = children.getLength();
		while (gameState.sceneIndex < length) {
			Node child = children.item(gameState.sceneIndex);
			String tag = child.getNodeName();
			if (tag.equals("script")) {
				child = this.resolveScript(child);
				if (child != null) {
					tag = child.getNodeName();
				}
			}
			if (tag.equals("sound")) {
				this.playSound(child);
			} else if (tag.equals("bgm")) {
				this.handleBgm(child);
			} else if (tag.equals("layout")) {
				this.handleLayout(child);
			} else if (tag.equals("cut")) {
				this.handleCut(child);
			} else if (tag.equals("var")) {
				this.handleVariable(child, false);
			} else if (tag.equals("history")) {
				this.handleVariable(child, true);
			} else if (tag.equals("sprite")) {
				this.handleSprite(child);
			} else if (tag.equals("saveon")) {
				this.setSaveEnabled(child);
			} else if (tag.equals("skipon")) {
				this.setSkipMode(child);
			} else if (tag.equals("wait")) {
				this.handleWait(child);
			}
			if (gameState.state != STATE_RUNNING) {
				break;
			}
			gameState.sceneIndex++;
		}
		if (gameState.state == STATE_RUNNING) {
			gameState.sceneIndex = 0;
		}
	}

	/**
	 * Starts a new text layout. It clears the block list, the text stream copies and the pending
	 * select, and keeps a deep copy of the layout in the cursor. Each region child, after script
	 * resolution, becomes a block on the screen tied to the stage.
	 */
	void handleLayout(Node layout) {
		this.stage.mode = 5;
		this.screen.blocks.clear();
		this.gameState.layoutNode = layout.cloneNode(true);
		this.gameState.textStreamNodes.clear();
		this.gameState.selectNode = null;
		NodeList children = layout.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("script")) {
				child = this.resolveScript(child);
				if (child != null) {
					tag = child.getNodeName();
				}
			}
			if (tag.equals("region")) {
				this.handleRegion(child);
			}
		}
	}

	/**
	 * Missing attributes default to a null name and to zero size and position. Values that are not
	 * plain integers throw NumberFormatException.
	 */
	void handleRegion(Node region) {
		String name = null;
		int width = 0;
		int height = 0;
		int y = 0;
		int x = 0;
		NamedNodeMap attributes = region.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("name");
			if (node != null) {
				name = node.getNodeValue();
			}
			node = attributes.getNamedItem("width");
			if (node != null) {
				width = Integer.parseInt(node.getNodeValue());
			}
			node = attributes.getNamedItem("height");
			if (node != null) {
				height = Integer.parseInt(node.getNodeValue());
			}
			node = attributes.getNamedItem("x");
			if (node != null) {
				x = Integer.parseInt(node.getNodeValue());
			}
			node = attributes.getNamedItem("y");
			if (node != null) {
				y = Integer.parseInt(node.getNodeValue());
			}
			this.screen.addBlock(name, width, height, y, x, this.stage);
		}
	}

	/**
	 * On a fresh entry that is running and not dirty, the screen is redrawn in full and the text
	 * stream copies are dropped. On a replay or after a restore this is skipped, so the screen
	 * keeps its content.
	 */
	void handleCut(Node cut) {
		if (gameState.state == STATE_RUNNING && !gameState.dirty) {
			this.stage.mode = 5;
			this.screen.renderAll();
			this.gameState.textStreamNodes.clear();
		}
		NodeList children = cut.getChildNodes();
		int length = children.getLength();
		// cutIndex persists in the cursor like the other indices, so a cut stopped at a text
		// stream or select resumes there.
		while (gameState.cutIndex < length) {
			Node child = children.item(gameState.cutIndex);
			String tag = child.getNodeName();
			if (tag.equals("script")) {
				child = this.resolveScript(child);
				if (child != null) {
					tag = child.getNodeName();
				}
			}
			if (tag.equals("sound")) {
				this.playSound(child);
			} else if (tag.equals("bgm")) {
				this.handleBgm(child);
			} else if (tag.equals("imagelist")) {
				this.handleImageList(child);
			} else if (tag.equals("textstream")) {
				this.handleTextStream(child);
			} else if (tag.equals("select")) {
				this.handleSelect(child);
			} else if (tag.equals("var")) {
				this.handleVariable(child, false);
			} else if (tag.equals("history")) {
				this.handleVariable(child, true);
			} else if (tag.equals("sprite")) {
				this.handleSprite(child);
			} else if (tag.equals("effect")) {
				this.handleEffect(child);
			} else if (tag.equals("dialog")) {
				this.handleDialog(child);
			} else if (tag.equals("saveon")) {
				this.setSaveEnabled(child);
			} else if (tag.equals("skipon")) {
				this.setSkipMode(child);
			} else if (tag.equals("wait")) {
				this.handleWait(child);
			}
			if (gameState.state != STATE_RUNNING) {
				break;
			}
			gameState.cutIndex++;
		}
		if (gameState.state == STATE_RUNNING) {
			gameState.cutIndex = 0;
		}
		// Cleared on every exit, including a suspended one, so dirty affects only the first cut
		// run after loadScenario.
		gameState.dirty = false;
	}

	/**
	 * Plays a one-shot clip, resolved against baseUrl, in a new AudioBase each time. A missing or
	 * malformed src plays nothing, and gain defaults to 0.
	 */
	void playSound(Node target) {
		if (this.skipAllowed == false) {
			return;
		}
		URL src = null;
		float gain = 0.0f;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("src");
			if (node != null) {
				try {
					src = new URL(this.baseUrl, node.getNodeValue());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			node = attributes.getNamedItem("gain");
			if (node != null) {
				gain = Float.parseFloat(node.getNodeValue());
			}
			// gain of -39 or lower counts as silent
			if (src != null && gain > -39.0f) {
				AudioBase clip = new AudioBase();
				clip.load(src);
				clip.setGain(gain);
				clip.start();
			}
		}
	}

	/**
	 * Stops all audio when stop is true or yes. Otherwise a new src starts that track, while a src
	 * equal to the current track only retunes its volume. gain defaults to -40, which fails the
	 * -39 check, so a same-track bgm without a gain attribute changes nothing.
	 */
	void handleBgm(Node target) {
		String name = null;
		float gain = -40.0f;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("stop");
			if (node != null) {
				String stop = node.getNodeValue();
				if (stop.equals("true") || stop.equals("yes")) {
					this.audio.stopAll();
					return;
				}
			}
			node = attributes.getNamedItem("src");
			if (node != null) {
				name = node.getNodeValue();
			}
			node = attributes.getNamedItem("gain");
			if (node != null) {
				gain = Float.parseFloat(node.getNodeValue());
			}
			if (name != null) {
				// same track already playing: only adjust the volume
				if (gameState.bgmName != null && name.equals(gameState.bgmName)) {
					if (gain != gameState.gain && name.endsWith(".wav") && gain > -39.0f
							&& this.audio.wavPlayer != null && this.audio.wavPlayer.gainControl != null) {
						this.audio.wavPlayer.gainControl.setValue(gain);
						gameState.gain = gain;
					}
					return;
				}
				this.startBgm(name, gain);
			}
		}
	}

	/**
	 * Always stops the current audio first, so a null or empty name just silences the music. The
	 * cursor then records the name and gain, which handleBgm compares against and loadScenario
	 * restarts from.
	 */
	void startBgm(String name, float gain) {
		URL url = null;
		this.audio.stopAll();
		if (name == null) {
			return;
		}
		if (name.equals("")) {
			return;
		}
		try {
			url = new URL(this.baseUrl, name);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		this.audio.play(name, url, gain, true);
		gameState.bgmName = name;
		gameState.gain = gain;
	}

	/**
	 * Asks the player for a value in a modal input dialog and stores it under the name attribute.
	 * Without a name the element does nothing. The message attribute is the prompt text, empty by
	 * default. Cancelling returns null and leaves the variable as it was.
	 */
	void handleDialog(Node target) {
		String name = null;
		String message = "";
		String value = "";
		String response = null;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("name");
			if (node == null) {
				return;
			}
			name = node.getNodeValue();
			node = attributes.getNamedItem("message");
			if (node != null) {
				message = node.getNodeValue();
			}
		}
		NodeList children = target.getChildNodes();
		int length = children.getLength();
		String tag = null;
		// default value comes from the first text or variable child
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			tag = child.getNodeName();
			// A var child is turned into a text node, so the dialog can offer a variable's current
			// value as its default.
			if (tag.equals("var")) {
				child = this.handleVariable(child, false);
				if (child != null) {
					tag = child.getNodeName();
				}
			}
			if (tag.equals("#text")) {
				value = child.getNodeValue();
				break;
			}
		}
		// ask the player for the value
		response = JOptionPane.showInputDialog(this.frame, message, value);
		if (name != null && response != null) {
			this.gameState.variables.put(name, response);
		}
	}

	/**
	 * Plays a textstream element into its region. It resets the prompt color and size to the
	 * screen's font and then applies wait, pcolor and psize. A deep copy is kept in the cursor
	 * keyed by region, and the children are walked from textStreamIndex, which resumes at the text
	 * line that suspended.
	 */
	void handleTextStream(Node target) {
		String region = null;
		boolean waitm = true;
		NamedNodeMap attributes;
		Node child;
		this.screen.currentColor = this.screen.color;
		this.screen.fontSize = this.screen.font.getSize2D();
		this.screen.caretVisible = true;
		attributes = target.getAttributes();
		this.stage.mode = 0;
		if (attributes != null) {
			child = attributes.getNamedItem("region");
			if (child != null) {
				region = child.getNodeValue();
				// The region is cleared only on a fresh entry; during a replay the drawn text
				// stays.
				if (this.gameState.state == STATE_RUNNING) {
					this.screen.renderBlock(region);
				}
			}
			child = attributes.getNamedItem("wait");
			if (child != null) {
				String mon = child.getNodeValue();
				// wait off makes every text line draw at once instead of step by step.
				if (mon.equals(this.noValue) || mon.equals(this.falseValue) || mon.equals(this.offValue)) {
					waitm = false;
				}
			}
			child = attributes.getNamedItem("pcolor");
			if (child != null) {
				String pcolor = child.getNodeValue();
				// pcolor off hides the caret. Any other value goes through parseColor, so a value
				// without a leading # gives black.
				if (pcolor.equals(this.noValue) || pcolor.equals(this.falseValue) || pcolor.equals(this.offValue)) {
					this.screen.caretVisible = false;
				} else {
					this.screen.currentColor = new Color(this.parseColor(pcolor));
				}
			}
			child = attributes.getNamedItem("psize");
			if (child != null) {
				this.screen.fontSize = Float.parseFloat(child.getNodeValue());
			}
			this.gameState.textStreamNodes.put(region, target.cloneNode(true));
			this.gameState.excludedRegion = region;
			// Sprite moves made by effects since the last image list are committed into the
			// cursor's cut copy here.
			if (this.spriteSnapshot != null) {
				this.gameState.cutNode = this.spriteSnapshot.cloneNode(true);
				this.spriteSnapshot = null;
			}
			NodeList children = target.getChildNodes();
			int length = children.getLength();
			while (gameState.textStreamIndex < length) {
				Node child2 = children.item(gameState.textStreamIndex);
				String tag = child2.getNodeName();
				if (tag.equals("script")) {
					child2 = this.resolveScript(child2);
					if (child2 != null) {
						tag = child2.getNodeName();
					}
				}
				if (tag.equals("sound")) {
					this.playSound(child2);
				} else if (tag.equals("bgm")) {
					this.handleBgm(child2);
				} else if (tag.equals("imagelist")) {
					this.handleImageList(child2);
				} else if (tag.equals("text")) {
					this.handleText(child2, region, waitm, false);
				} else if (tag.equals("effect")) {
					this.handleEffect(child2);
				} else if (tag.equals("saveon")) {
					this.setSaveEnabled(child2);
				} else if (tag.equals("skipon")) {
					this.setSkipMode(child2);
				} else if (tag.equals("wait")) {
					this.handleWait(child2);
				}
				if (gameState.state != STATE_RUNNING) break;
				gameState.textStreamIndex++;
			}
		}
		// The stage renders on every exit, but the index resets only when the stream completed.
		this.stage.renderTarget();
		if (gameState.state == STATE_RUNNING) {
			gameState.textStreamIndex = 0;
		}
	}

	/**
	 * Builds one text line and draws it. On a fresh run the line is added to the region and every
	 * child is appended: text, substituted variables, c breaks, font spans, and sound and wait
	 * markers tied to the line. Drawing then either pauses at a break, leaving the state
	 * suspended, or finishes the line and copies it to the log. Option lines skip breaks, sounds
	 * and waits.
	 */
	void handleText(Node target, String region, boolean wait, boolean isOption) {
		boolean justification = false;
		String label = null;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("value");
			if (node == null) {
				label = null;
			} else {
				label = node.getNodeValue();
			}
			node = attributes.getNamedItem("justify");
			if (node != null) {
				String tmp = node.getNodeValue();
				if (tmp.equals(this.noValue) || tmp.equals(this.falseValue) || tmp.equals(this.offValue)) {
					justification = false;
				} else {
					justification = true;
				}
			}
		}
		NodeList children = target.getChildNodes();
		if (children.getLength() > 0) {
			// Only on a fresh run; on resume textIndex is already past the children and the
			// existing line is reused.
			if (gameState.textIndex == 0 && gameState.state == STATE_RUNNING) {
				this.screen.addBlockLine(region, label, isOption);
			}
			int length = children.getLength();
			// On the first pass this loop runs to the end while still running, so textIndex equals
			// the child count when drawing below suspends. On resume the loop body is therefore
			// skipped.
			while (gameState.textIndex < length) {
				Node child = children.item(gameState.textIndex);
				String tag = child.getNodeName();
				if (tag.equals("script")) {
					child = this.resolveScript(child);
					if (child != null) {
						tag = child.getNodeName();
					}
				}
				// A var child becomes a text node holding its value, or keeps the tag var and is
				// ignored when it has none.
				if (tag.equals("var")) {
					child = this.handleVariable(child, false);
					if (child != null) {
						tag = child.getNodeName();
					}
				}
				if (tag.equals("#text")) {
					this.appendText(child.getNodeValue(), region);
				} else if (tag.equals("c")) {
					if (!isOption) {
						this.handleLineBreak(region);
					}
				} else if (tag.equals("font")) {
					this.handleFont(child, region, isOption);
				} else if (tag.equals("sound")) {
					if (!isOption) {
						if (wait && this.gameState.textDelayOn && this.skipAllowed) {
							this.handleTextSound(child, region);
						}
					}
				} else if (tag.equals("wait")) {
					if (!isOption) {
						if (wait && this.gameState.textDelayOn && this.skipAllowed) {
							this.handleTextWait(child, region);
						}
					}
				}
				if (gameState.state != STATE_RUNNING) break;
				gameState.textIndex++;
			}
			// Layout runs once per line, after all pieces are appended, and not during a replay.
			if (gameState.state == STATE_RUNNING) {
				this.screen.layoutBlockLine(region, justification);
			}
			boolean retflag = false;
			TextLayoutBlock tlb = this.screen.getLastLine(region);
			if (this.skipAllowed) {
				if (wait && this.gameState.textDelayOn) {
					// Typing loop. Each pass calls drawUntilBreak, repaints and sleeps
					// textInterval milliseconds, until the line is fully drawn or drawUntilBreak
					// reports a break. Example: with textInterval 40, a line needing 25 passes
					// takes about one second unless an advance is requested.
					while (true) {
						if (tlb.charCount >= tlb.textLength) break;
						retflag = tlb.drawUntilBreak();
						if (retflag) {
							break;
						}
						this.stage.repaint();
						try {
							Thread.sleep(this.textInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						// An advance request sets charCount to lineLimit and draws once more, so
						// the line jumps to that point in one step.
						if (this.advanceRequested) {
							tlb.charCount = tlb.lineLimit;
							this.advanceRequested = false;
							retflag = tlb.drawUntilBreak();
							break;
						}
					}
				} else {
					retflag = tlb.drawAll();
				}
			} else {
				// With skipAllowed false no break is reported, so the line always completes and
				// never waits for input.
				retflag = false;
			}
			// A reported break suspends the walk. Every caller then exits without advancing, and
			// runScenario turns the suspension into awaiting input.
			if (retflag) {
				gameState.state = STATE_SUSPENDED;
				this.screen.layoutBlock(region);
			} else {
				// A finished line is marked fully drawn, the walk goes back to running, and the
				// line's text is appended to the log.
				tlb.charCount = tlb.textLength;
				gameState.state = STATE_RUNNING;
				this.logArea.append(tlb.text.toString());
				this.logArea.append("\n");
				// drop leading lines while the log is longer than 800 characters
				int cp = 800;
				try {
					int wp = this.logArea.getLineEndOffset(this.logArea.getLineCount() - 1);
					// wp is the log's total length. Example: at 950 characters with a
					// 200-character first line, one pass removes that line and leaves 750, which
					// ends the loop.
					while (wp > cp) {
						int firstLineEnd = this.logArea.getLineEndOffset(0);
						this.logArea.replaceRange("", 0, firstLineEnd);
						wp = this.logArea.getLineEndOffset(this.logArea.getLineCount() - 1);
					}
				} catch (BadLocationException e) {
					e.printStackTrace();
				}
			}
			// Recorded in the cursor whether the line finished or stopped part way.
			gameState.textCount = tlb.charCount;
		}
		if (gameState.state == STATE_RUNNING) {
			gameState.textIndex = 0;
		}
	}

	/**
	 * Adds a delay of value milliseconds to the region's last line, only while running, so a
	 * replay never adds it twice. Non-integer values throw NumberFormatException.
	 */
	void handleTextWait(Node target, String region) {
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("value");
			if (node != null) {
				if (gameState.state == STATE_RUNNING) {
					this.screen.getLastLine(region).addDelay(Integer.parseInt(node.getNodeValue()));
				}
			}
		}
	}

	/**
	 * Attaches a sound to the region's last line, only while running. A missing or malformed src
	 * leaves the URL null; gain defaults to 0.
	 */
	void handleTextSound(Node target, String region) {
		URL src = null;
		float gain = 0.0f;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node node = attributes.getNamedItem("src");
			if (node != null) {
				try {
					src = new URL(this.baseUrl, node.getNodeValue());
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
			node = attributes.getNamedItem("gain");
			if (node != null) {
				gain = Float.parseFloat(node.getNodeValue());
			}
		}
		if (gameState.state == STATE_RUNNING) {
			this.screen.getLastLine(region).addSound(src, gain);
		}
	}

	/**
	 * Text and breaks are added only while running, so replays leave the existing line untouched.
	 */
	void appendText(String text, String region) {
		if (gameState.state == STATE_RUNNING) {
			this.screen.setBlockText(text, region);
		}
	}

	void handleLineBreak(String region) {
		if (gameState.state == STATE_RUNNING) {
			this.screen.getLastLine(region).addBreak();
		}
	}

	/**
	 * Applies a font span. It starts from every default-font attribute, overrides them with the
	 * ones this element gives, and sets that style on the region. It then appends the span's text,
	 * substituted variables and c breaks before calling resetBlock. rsize defaults to 8.
	 */
	void handleFont(Node fontNode, String region, boolean isOption) {
		String face = null;
		String style = null;
		int size = 0;
		int color = 0;
		int scolor = 0;
		int rsize = 8;
		NamedNodeMap attributes = null;
		attributes = this.defaultFontNode.getAttributes();
		face = this.getAttributeValue(attributes, "face");
		style = this.getAttributeValue(attributes, "style");
		size = Integer.parseInt(this.getAttributeValue(attributes, "size"));
		color = this.parseColor(this.getAttributeValue(attributes, "color"));
		scolor = this.parseColor(this.getAttributeValue(attributes, "scolor"));
		attributes = fontNode.getAttributes();
		Node node;
		if (attributes != null) {
			node = attributes.getNamedItem("face");
			if (node != null) {
				face = node.getNodeValue();
			}
			node = attributes.getNamedItem("style");
			if (node != null) {
				style = node.getNodeValue();
			}
			node = attributes.getNamedItem("size");
			if (node != null) {
				size = Integer.parseInt(node.getNodeValue());
			}
			node = attributes.getNamedItem("color");
			if (node != null) {
				color = this.parseColor(node.getNodeValue());
			}
			node = attributes.getNamedItem("scolor");
			if (node != null) {
				scolor = this.parseColor(node.getNodeValue());
			}
			node = attributes.getNamedItem("rsize");
			if (node != null) {
				rsize = Integer.parseInt(node.getNodeValue());
			}
			this.screen.setBlockStyle(face, style, size, color, scolor, rsize, region);
			NodeList children = fontNode.getChildNodes();
			int length = children.getLength();
			for (int i = 0; i < length; i++) {
				Node child = children.item(i);
				String tag = child.getNodeName();
				if (tag.equals("script")) {
					child = this.resolveScript(child);
					if (child != null) {
						tag = child.getNodeName();
					}
				}
				if (tag.equals("var")) {
					child = this.handleVariable(child, false);
					if (child != null) {
						tag = child.getNodeName();
					}
				}
				if (tag.equals("#text")) {
					this.appendText(child.getNodeValue(), region);
				} else if (tag.equals("c")) {
					if (!isOption) {
						this.handleLineBreak(region);
					}
				}
			}
			this.screen.resetBlock(region);
		}
	}

	/**
	 * Shows a choice list. The first entry renders the region, sets highlight color and alpha,
	 * keeps a deep copy of the select in the cursor and adds each option and text child as a line;
	 * it always ends in select-pending. The next runScenario replays down to here in
	 * select-pending, and that second entry only resets textStreamIndex, resumes running and
	 * renders, so the walk moves past the select.
	 */
	void handleSelect(Node target) {
		String region = null;
		this.selectedName = null;
		String promptRegion = null;
		stage.mode = 0;
		if (gameState.state == STATE_SELECT_PENDING) {
			gameState.textStreamIndex = 0;
			gameState.state = STATE_RUNNING;
			stage.renderTarget();
			return;
		}
		NamedNodeMap attributes = target.getAttributes();
		Node node;
		if (attributes != null) {
			node = attributes.getNamedItem("name");
			if (node != null) {
				if (gameState.state == STATE_RUNNING) {
					this.selectedName = node.getNodeValue();
				}
			}
			node = attributes.getNamedItem("region");
			if (node != null) {
				region = node.getNodeValue();
				if (gameState.state == STATE_RUNNING || gameState.dirty) {
					this.screen.renderBlock(region);
				}
			}
			node = attributes.getNamedItem("color");
			if (node != null) {
				if (gameState.state == STATE_RUNNING) {
					this.screen.setBlockHighlightColor(region, this.parseColor(node.getNodeValue()));
				}
			}
			node = attributes.getNamedItem("alpha");
			if (node != null) {
				if (gameState.state == STATE_RUNNING) {
					this.screen.setBlockAlpha(region, Float.parseFloat(node.getNodeValue()));
				}
			}
			gameState.selectNode = target.cloneNode(true);
			gameState.excludedRegion = region;
			if (this.spriteSnapshot != null) {
				gameState.cutNode = this.spriteSnapshot.cloneNode(true);
				this.spriteSnapshot = null;
			}
			NodeList children = target.getChildNodes();
			int length = children.getLength();
			String tag;
			while (gameState.textStreamIndex < length) {
				Node child = children.item(gameState.textStreamIndex);
				tag = child.getNodeName();
				if (tag.equals("script")) {
					child = this.resolveScript(child);
					if (child != null) {
						tag = child.getNodeName();
					}
				}
				// Options and plain text lines are both drawn at once, with wait false; options
				// also ignore breaks, sounds and waits.
				if (tag.equals("option")) {
					this.handleText(child, region, false, true);
				} else if (tag.equals("text")) {
					this.handleText(child, region, false, false);
				}
				if (gameState.state != STATE_RUNNING) break;
				gameState.textStreamIndex++;
			}
		}
		this.stage.renderTarget();
		if (gameState.state == STATE_RUNNING) {
			gameState.textStreamIndex = 0;
		}
		gameState.state = STATE_SELECT_PENDING;
	}

	/**
	 * Replaces the cut's images. With the state at transition and animation stopped, images are
	 * cleared and rebuilt from sprite and image children. A deep copy of the element becomes the
	 * cursor's cut, and any pending sprite edits are dropped. The last transition child's type,
	 * duration, wait and width pick the stage routine: crossfade, patapata_v or patapata_h. Any
	 * other type only renders. The state always ends as running.
	 */
	void handleImageList(Node target) {
		String transition = "";
		int duration = 0;
		int wait = 0;
		int width = 0;
		if (target == null) {
			return;
		}

		gameState.state = STATE_TRANSITION;
		this.stage.stopAnimation();
		this.stage.mode = 5;
		screen.clearImages();
		gameState.cutNode = target.cloneNode(true);
		spriteSnapshot = null;
		NodeList children = target.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("script")) {
				child = this.resolveScript(child);
				if (child != null) {
					tag = child.getNodeName();
				}
			}
			if (tag.equals("sprite")) {
				this.handleSpriteDef(child);
			} else if (tag.equals("image")) {
				this.handleImageDef(child);
			} else if (tag.equals("transition")) {
				NamedNodeMap attributes = child.getAttributes();
				if (attributes != null) {
					Node attr = attributes.getNamedItem("type");
					if (attr != null) {
						transition = attr.getNodeValue();
					}
					attr = attributes.getNamedItem("duration");
					if (attr != null) {
						duration = Integer.parseInt(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("wait");
					if (attr != null) {
						wait = Integer.parseInt(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("width");
					if (attr != null) {
						width = Integer.parseInt(attr.getNodeValue());
					}
				}
			}
		}
		// Transitions run only when both skipAllowed and transition delays are on; otherwise the
		// new images simply appear.
		if (this.skipAllowed) {
			if (this.gameState.transitionDelayOn) {
				if (transition.equals("crossfade")) {
					this.stage.fadeIn(duration, wait);
				} else if (transition.equals("patapata_v")) {
					this.stage.wipeHorizontal(duration, wait, width);
				} else if (transition.equals("patapata_h")) {
					this.stage.wipeVertical(duration, wait, width);
				}
			}
		}
		this.stage.renderTarget();
		// The stage stays in mode 5 through the transition and is set back to 0 before animation
		// restarts.
		this.stage.mode = 0;
		this.stage.startAnimation();
		gameState.state = STATE_RUNNING;
	}

	/**
	 * Adds a sprite frame by name at x and y with alpha, anime and frame index i. When the element
	 * has children, the named image is copied with cloneImageFrame and the children are drawn onto
	 * that copy instead, so anime and i are not passed on.
	 */
	void handleSpriteDef(Node target) {
		int x = 0;
		int y = 0;
		int i = 0;
		float alpha = 1.0f;
		boolean anime = true;
		String name = null;
		if (target == null) {
			return;
		}
		NodeList ldata = null;
		int j = 0;
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node attr = attributes.getNamedItem("name");
			if (attr != null) {
				name = attr.getNodeValue();
			}
			attr = attributes.getNamedItem("x");
			if (attr != null) {
				x = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("y");
			if (attr != null) {
				y = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("alpha");
			if (attr != null) {
				alpha = Float.parseFloat(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("anime");
			if (attr != null) {
				String str = attr.getNodeValue();
				if (str.equals(this.noValue) || str.equals(this.falseValue) || str.equals(this.offValue)) {
					anime = false;
				} else {
					anime = true;
				}
			}
			attr = attributes.getNamedItem("name");
			if (attr != null) {
				name = attr.getNodeValue();
			}
			attr = attributes.getNamedItem("i");
			if (attr != null) {
				i = Integer.parseInt(attr.getNodeValue());
			}
			ldata = target.getChildNodes();
			if (ldata.getLength() > 0) {
				j = this.screen.cloneImageFrame(name, x, y, alpha);
				this.handleSpriteChildren(j, ldata);
				return;
			}
			this.screen.addImageFrame(name, x, y, alpha, anime, i);
		}
	}

	/**
	 * Draws each sprite or image child onto the frame with index i. Sprite children name a loaded
	 * image, and image children give a src. A missing name or src becomes an empty string, a
	 * missing position zero, and a missing alpha 1.0.
	 */
	void handleSpriteChildren(int i, NodeList ldata) {
		String name = "";
		int x = 0;
		int y = 0;
		float alpha = 1.0f;
		int j = 0;
		NamedNodeMap attributes;
		Node attr;
		boolean crypt = false;
		int length = ldata.getLength();
		for (j = 0; j < length; j++) {
			Node ddata = ldata.item(j);
			String tag = ddata.getNodeName();
			if (tag.equals("script")) {
				ddata = this.resolveScript(ddata);
				if (ddata != null) {
					tag = ddata.getNodeName();
				}
			}
			if (tag.equals("sprite")) {
				name = null;
				x = 0;
				y = 0;
				alpha = 1.0f;
				attributes = ddata.getAttributes();
				if (attributes != null) {
					attr = attributes.getNamedItem("name");
					if (attr == null) {												
						name = "";
					} else {
						name = attr.getNodeValue();
					}
					attr = attributes.getNamedItem("x");
					if (attr == null) {
						x = 0;
					} else {
						x = Integer.parseInt(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("y");
					if (attr == null) {
						y = 0;
					} else {
						y = Integer.parseInt(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("alpha");
					if (attr == null) {
						alpha = 1.0f;
					} else {
						alpha = Float.parseFloat(attr.getNodeValue());
					}
					this.screen.drawImageOver(i, name, x, y, alpha, this.stage);
				}
			} else if (tag.equals("image")) {
				name = null;
				x = 0;
				y = 0;
				alpha = 1.0f;
				attributes = ddata.getAttributes();
				if (attributes != null) {
					attr = attributes.getNamedItem("src");
					if (attr == null) {
						name = "";
					} else {
						name = attr.getNodeValue();
					}
					attr = attributes.getNamedItem("x");
					if (attr == null) {
						x = 0;
					} else {
						x = Integer.parseInt(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("y");
					if (attr == null) {
						y = 0;
					} else {
						y = Integer.parseInt(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("alpha");
					if (attr == null) {
						alpha = 1.0f;
					} else {
						alpha = Float.parseFloat(attr.getNodeValue());
					}
					attr = attributes.getNamedItem("crypt");
					if (attr != null) {
						String value = attr.getNodeValue();
						if (value.equals(this.noValue) || value.equals(this.falseValue) || value.equals(this.offValue)) {
							crypt = false;
						} else {
							crypt = true;
						}
					}
					this.screen.drawLoadedImage(i, name, x, y, alpha, crypt, this.stage);
				}
			}
		}
	}

	/**
	 * Splits the same way as handleSpriteDef, but for an image source. With children, the image is
	 * loaded with addImageFromUrl and drawn onto; without them it is added as an animated frame
	 * with anime, index i and crypt. src defaults to an empty string.
	 */
	void handleImageDef(Node target) {
		String source = "";
		int x = 0;
		int y = 0;
		int i = 0;
		float alpha = 1.0f;
		int j = 0;
		boolean anime = true;
		boolean crypt = false;
		
		if (target == null) {
			return;
		}
		
		NamedNodeMap attributes = target.getAttributes();
		if (attributes != null) {
			Node attr = attributes.getNamedItem("src");
			if (attr != null) {
				source = attr.getNodeValue();
			}
			attr = attributes.getNamedItem("x");
			if (attr != null) {
				x = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("y");
			if (attr != null) {
				y = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("alpha");
			if (attr != null) {
				alpha = Float.parseFloat(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("anime");
			if (attr != null) {
				String str = attr.getNodeValue();
				if (str.equals(this.noValue) || str.equals(this.falseValue) || str.equals(this.offValue)) {
					anime = false;
				} else {
					anime = true;
				}
			}
			attr = attributes.getNamedItem("i");
			if (attr != null) {
				i = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("crypt");
			if (attr != null) {
				String value = attr.getNodeValue();
				if (value.equals(this.noValue) || value.equals(this.falseValue) || value.equals(this.offValue)) {
					crypt = false;
				} else {
					crypt = true;
				}
			}
			NodeList ldata = target.getChildNodes();
			if (ldata.getLength() > 0) {
				j = this.screen.addImageFromUrl(source, x, y, alpha, crypt);
				this.handleSpriteChildren(j, ldata);
				return;
			}
			
			this.screen.addAnimatedImage(source, x, y, alpha, anime, i, crypt);
		}
	}

	/**
	 * Runs one stage effect with animation stopped and the state at transition, then renders and
	 * resumes running. anime moves a sprite with animateTo, linear moves it with animateSteps, and
	 * quake_v shakes the stage. For both moves the new position and alpha are also written into
	 * the sprite snapshot. Unknown types only re-render. With skipAllowed off, the effect does
	 * nothing at all.
	 */
	void handleEffect(Node target) {
		if (this.skipAllowed == false) {
			return;
		}
		if (target == null) {
			return;
		}

		this.gameState.state = STATE_TRANSITION;

		String transition = "";
		int duration = 0;
		int wait = 0;
		int width = 0;
		String name = null;
		int x = 0;
		int y = 0;
		NamedNodeMap attributes = target.getAttributes();
		float alpha = 1.0f;
		boolean aw = false;
		boolean pw = true;
		if (attributes != null) {
			Node attr = attributes.getNamedItem("type");
			if (attr != null) {
				transition = attr.getNodeValue();
			}
			attr = attributes.getNamedItem("duration");
			if (attr != null) {
				duration = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("wait");
			if (attr != null) {
				wait = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("width");
			if (attr != null) {
				width = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("name");
			if (attr != null) {
				name = attr.getNodeValue();
			}
			// pw stays true only when both x and y are given, and aw is true only when alpha is
			// given; both flags go to the stage with the values.
			attr = attributes.getNamedItem("x");
			if (attr == null) {
				pw = false;
			} else {
				x = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("y");
			if (attr == null) {
				pw = false;
			} else {
				y = Integer.parseInt(attr.getNodeValue());
			}
			attr = attributes.getNamedItem("alpha");
			if (attr == null) {
				aw = false;
			} else {
				alpha = Float.parseFloat(attr.getNodeValue());
				aw = true;
			}
		}
		this.stage.stopAnimation();
		if (transition.equals("anime")) {
			this.stage.animateTo(name, x, y, alpha, aw, pw);
			this.moveSprite(name, x, y, alpha);
		} else if (transition.equals("linear")) {
			this.stage.animateSteps(name, duration, wait, x, y, alpha, aw);
			this.moveSprite(name, x, y, alpha);
		} else if (transition.equals("quake_v")) {
			this.stage.shake(duration, wait, width);
		}
		this.stage.renderTarget();
		this.stage.startAnimation();
		gameState.state = STATE_RUNNING;
	}

	/**
	 * On first use after an image list, copies the cursor's cut; then updates x, y and alpha on
	 * the first sprite child whose name equals label. Only attributes already present change,
	 * written as strings, so x 120 becomes the text 120.
	 */
	void moveSprite(String label, int x, int y, float alpha) {
		if (this.spriteSnapshot == null) {
			this.spriteSnapshot = this.gameState.cutNode.cloneNode(true);
		}
		NodeList children = this.spriteSnapshot.getChildNodes();
		int length = children.getLength();
		for (int i = 0; i < length; i++) {
			Node child = children.item(i);
			String tag = child.getNodeName();
			if (tag.equals("sprite")) {
				NamedNodeMap attributes = child.getAttributes();
				if (attributes != null) {
					Node node = attributes.getNamedItem("name");
					if (node != null) {
						if (label.equals(node.getNodeValue())) {
							node = attributes.getNamedItem("x");
							if (node != null) {
								node.setNodeValue(Integer.toString(x));
							}
							node = attributes.getNamedItem("y");
							if (node != null) {
								node.setNodeValue(Integer.toString(y));
							}
							node = attributes.getNamedItem("alpha");
							if (node != null) {
								node.setNodeValue(Float.toString(alpha));
							}
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Reads a color written as # followed by hexadecimal digits. Example: #FF8000 gives 0xFF8000,
	 * which is 16744448. Anything not starting with # gives 0. Non-hex digits, or values past
	 * 0x7FFFFFFF, throw NumberFormatException.
	 */
	int parseColor(String expression) {
		int val = 0;
		if (expression.indexOf("#") == 0) {	
			val = Integer.parseInt(expression.substring(1), 16);
		}
		return val;
	}
}
