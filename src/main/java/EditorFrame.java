/*
 * Base for map editor windows that share one BattleMap with subclasses, along with Load and Save
 * buttons and a sound player. The map comes from one of two calls. createState builds a new map of
 * a given size and wires the buttons. setState adopts an existing map and leaves no buttons.
 * Loading runs chooser, then loadUrl, then BattleMap.loadMap, then the subclass's afterLoad.
 * Saving runs chooser, then saveFile, then saveUnits.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFileChooser;

/**
* マップエディタの抽象クラス。
*/
public abstract class EditorFrame extends MainFrame{
	/**
	 * Must be set by createState or setState before the play, load or save methods run, since they
	 * all read it.
	 */
	BattleMap state;
	
	JButton loadButton;
	JButton saveButton;
	
	SoundPlayer2 music;
	
	public EditorFrame(){
		super();
		
		// Applies to components later added through the inherited constraints.
		constraints.anchor = GridBagConstraints.NORTH;
	}

	public void createDefault(){
		createState(15,15);
	}

	public void createState(int w, int h){
		// loadData runs right after construction, before any buttons or listeners exist.
		state = new BattleMap(w,h, new ConfigReader());
		state.loadData();
		
		loadButton = new JButton("Load");
		saveButton = new JButton("Save");
		
		music = new SoundPlayer2();
		
		loadButton.addActionListener(new LoadAction());
		saveButton.addActionListener(new SaveAction());
	}

	public void setState(BattleMap map){
		state = map;
		
		// A frame set up this way has no Load or Save buttons to place.
		loadButton = null;
		saveButton = null;
	
		music = new SoundPlayer2();
	}
	
	public abstract void afterLoad();
	
	void playMusic(URL url){
		// Every playing sound stops first, so only this URL plays, at the map's gain.
		music.stopAll();
		music.play(url.toString(), url, state.gain, true);
	}

	/**
	* URLからマップを読み込む。
	*/
	public void loadUrl(URL url){
		state.loadMap(url);
		
		// Runs only after loadMap returns, so subclasses see the newly loaded state.
		afterLoad();
	}
	
	/**
	* マップを保存。
	*/
	public void saveFile(File file){
		state.saveUnits(file);
	}
	
	void chooseLoadFile(){
		// substring(5) drops the "file:" prefix, turning "file:/maps/" into "/maps/". gameUrl
		// must therefore be a file URL.
		JFileChooser chooser = new JFileChooser(
			state.gameUrl.toString().substring(5));
		
		int result = chooser.showOpenDialog(this);
		
		// Cancelling or a dialog error leaves the map as it was.
		if(result == JFileChooser.APPROVE_OPTION){
			File loadFile = chooser.getSelectedFile();
			
			try{
				// If the URL is malformed, the error is printed and the map is left unchanged.
				loadUrl(loadFile.toURL());
			}
			catch(MalformedURLException me){
				me.printStackTrace();
			}
		}
	}

	/**
	 * Opens in the same starting directory as the load dialog.
	 */
	void chooseSaveFile(){
		JFileChooser chooser = new JFileChooser(
			state.gameUrl.toString().substring(5));
		
		int result = chooser.showSaveDialog(this);
		
		if(result == JFileChooser.APPROVE_OPTION){
			saveFile(chooser.getSelectedFile());
		}
	}

	class SaveAction implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			chooseSaveFile();
		}
	}

	class LoadAction implements ActionListener{
		public void actionPerformed(ActionEvent ae){
			chooseLoadFile();
		}
	}
}
