/*
 * Builds the game window and drives script playback. buildUi creates the buttons (configured or
 * default), the options dialog, the log window and the ScenarioPlayer with its stage panel, lays
 * them out and wires the listeners. Script steps run on an UpdateThread. The load, skip and click
 * handlers start a new one only after the previous thread has finished and the game is waiting for
 * input or a choice, while a click during a running step only sets advanceRequested. main builds
 * the UI before showing the frame and calling restartGame, which starts the first step.
 */
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.util.Hashtable;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;

//メインパネル
public class MainPanel extends MainFrame {
  //画像表示＆アニメーションパネル
  TransitionPanel animationPanel;

  //ロードボタン
  JButton loadButton;
  //セーブボタン
  JButton saveButton;
  //設定ボタン
  JButton configButton;
  //スキップボタン
  JButton skipButton;

  //ボタンパネルのサイズ
  Dimension buttonSize = new Dimension(80, 26);

  //オプションパネル
  SettingsDialog optionsPanel;

  //ログパネル
  LogFrame logFrame;

  //システム本体
  ScenarioPlayer game;

  //アニメーションシーン
  TextEffects scene;

  //スクリプト解釈実行用スレッド
  UpdateThread updater;

  //ロボアクション呼び出し用ホスト
  BattleMap host;

  //ゲームの初期化を行う
  public void initialize(){
    // This reader is never loaded, so all its sections stay null: every adv button falls back to
    // the defaults below and the log window title becomes "Log".
    ConfigReader ini = new ConfigReader();
    buildUi(null, null, null, ini);
  }

  //ゲームを初期化
  public void buildUi(JFrame parent, BattleMap host, Arrow units, ConfigReader ini){
    //戦闘マップへの参照を保持する
    this.host = host;

    //フレームを更新
    if(parent != null) frame = parent;

    //ボタンを作成する
    loadButton = ini.createAdvButton("load");
    // The load, save and config fallbacks get the shared 80x26 size; the skip fallback keeps its
    // natural size.
    if(loadButton == null){
      loadButton = new JButton("Load");
      loadButton.setPreferredSize(buttonSize);
    }
    saveButton = ini.createAdvButton("save");
    if(saveButton == null){
      saveButton = new JButton("Save");
      saveButton.setPreferredSize(buttonSize);
    }
    configButton = ini.createAdvButton("config");
    if(configButton == null){
      configButton = new JButton("Config");
      configButton.setPreferredSize(buttonSize);
    }
    skipButton = ini.createAdvButton("skip");
    if(skipButton == null){
      skipButton = new JButton(">>");
    }

    //オプションパネルを初期化
    optionsPanel = new SettingsDialog(frame, ini);

    logFrame = new LogFrame(ini.getConfigValue("log", "Log"), 15, 30);
    logFrame.textArea.setLineWrap(true);

    //システム本体を初期化する
    game = new ScenarioPlayer(frame, logFrame.textArea, this.host, units);
    game.loadConfig("./data/index.xml");
    scene = game.createScreen();
    animationPanel = game.createStage();

    //スレッドを初期化
    updater = null;

    //レイアウト設定
    layout.columnWidths = new int[6];
    // Six column widths and three row heights are allocated, all zero except row 1 at 5.
    layout.rowHeights = new int[3];
    layout.rowHeights[1] = 5;

    //レイアウトを設定
    addComponent(0, 0, 1, 1, loadButton);
    addComponent(1, 0, 1, 1, saveButton);
    addComponent(2, 0, 1, 1, configButton);
    addComponent(4, 0, 1, 1, skipButton);

    addComponent(0, 2, 6, 1, animationPanel);

    //余白を空ける
    setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));

    //リスナーを登録する
    loadButton.addActionListener(new LoadListener());
    saveButton.addActionListener(new SaveListener());
    configButton.addActionListener(new SyncOptionsListener());
    // The options dialog's controls are wired here too, so optionsPanel must already be built at
    // this point.
    optionsPanel.textWaitBox.addActionListener(new ComboAListener());
    optionsPanel.transitionBox.addActionListener(new ComboBListener());
    optionsPanel.logButton.addActionListener(new ShowLogListener());
    optionsPanel.closeButton.addActionListener(new ToggleOptionsListener());
    skipButton.addActionListener(new SkipListener());

    //マウスリスナを登録
    animationPanel.addMouseListener(new MouseReleaseListener(this));
    // Listeners hold this panel so they read game, scene and updater at event time rather than at
    // registration.
    animationPanel.addMouseMotionListener(new MouseMoveListener(this));
  }

  //ゲームを再起動
  public void restartGame(){
    //タイトルを設定して更新開始
    game.applyTitle();

    //前回起動分のスレッドを停止して、新規に更新スレッドを起動する。
    if(updater != null){
      // join waits for the previous step to finish, so the caller blocks until that script step
      // ends; an interrupt is only logged and a new thread starts anyway.
      try{
	updater.join();
      }catch(InterruptedException e){
	e.printStackTrace();
      }
    }
    updater = new UpdateThread(this);
    updater.start();
  }

  //ゲーム状態の変数表を取得する
  Hashtable getVariables(){
    // Hands out the live variable table held by gameState, not a copy.
    return game.gameState.variables;
  }

  //ロードダイアログを展開
  void openLoadDialog(){
    //ファイルダイアログを用意
    JFileChooser chooser = new JFileChooser(game.baseUrl.toString().substring(5));

    // substring(5) strips the first five characters of the base URL, e.g. "file:/game/data/"
    // becomes "/game/data/", so the chooser opens in that folder.
    int examine = chooser.showOpenDialog(MainPanel.this);
    if(examine == JFileChooser.APPROVE_OPTION){
        File file = chooser.getSelectedFile();

	//スクリプトを読み込む
	try{
	  game.loadScenario(file.toURL());
	}catch(MalformedURLException e){
	  e.printStackTrace();
	}

	//必要であれば実行スレッドを起動する
	if(game.isRunning()){
	  // A step thread starts only when loading left the game running.
	  updater = new UpdateThread(this);
	  updater.start();
	}
    }
  }

  //セーブダイアログを表示
  void openSaveDialog(){
    //ファイルダイアログを用意
    JFileChooser chooser = new JFileChooser(game.baseUrl.toString().substring(5));

    int examine = chooser.showSaveDialog(MainPanel.this);
    if(examine == JFileChooser.APPROVE_OPTION){
      File file = chooser.getSelectedFile();

      //セーブ処理を実行
      try{
      FileOutputStream out = new FileOutputStream(file);
      // The stream encodes in Shift_JIS to match the encoding named in the XML header written
      // next.
      PrintStream fileOut = new PrintStream(out, false, "Shift_JIS");

      //ヘッダーを書き込む
      fileOut.print("<?xml version=\"1.0\" encoding=\"Shift_JIS\"?>\n");

      //状態を書き込む
      fileOut.print(game.gameState.toXml());

      //ストリームを閉じる
      fileOut.flush();
      fileOut.close();
      }catch(UnsupportedEncodingException e){
	e.printStackTrace();
      }catch(IOException e){
	e.printStackTrace();
      }
    }
  }

  //アプリケーションエントリーポイントメソッド
  public static void main(String args[]){  
    //極めて軽量な初期化処理のみのコンストラクタ
    MainPanel panel = new MainPanel();

    //LookAndFeelを設定する
    initLookAndFeel();

    //本格的な初期化処理を行う
    panel.initialize();

    //パネルを追加
    frame.getContentPane().add(panel);

    //フレームを表示
    showFrame();

    //ゲーム再起動
    panel.restartGame();
  }

  //スクリプト解釈実行用スレッドを制御するクラス
  static class UpdateThread extends Thread{
    private final MainPanel owner;

    UpdateThread(MainPanel owner){
      this.owner = owner;
    }

    /**
     * Runs one scenario step and then the hook; isAlive stays true until both return, which is
     * what the listeners test.
     */
    public void run(){
      //自身の状態変数を更新
      owner.game.runScenario();

      //シーン更新
      owner.onUpdateDone();
    }
  }

  //選択中にマウス位置をシーンへ伝えるリスナー
  static class MouseMoveListener extends MouseMotionAdapter{
    private final MainPanel owner;

    MouseMoveListener(MainPanel owner){
      this.owner = owner;
    }

    public void mouseMoved(MouseEvent e){
      // The highlight follows the pointer only while a choice is pending.
      if(owner.game.isSelecting())
	owner.scene.updateHighlight(e.getX(), e.getY());
    }
  }

  //更新スレッドの処理後に呼ばれるフック（何もしない）
  void onUpdateDone(){
  }

  //LOADリスナー
  class LoadListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      //スキップ許可
      game.skipAllowed = true;

      //更新スレッドが生きている間は何もしない
      if(updater == null) return;
      // With no thread yet (before restartGame) or with a step still running, load stays
      // unavailable.
      if(updater.isAlive()) return;

      //ロード前に何か起きている場合は無視する
      if(game.isAwaitingInput() ||
	 game.isSelecting() ||
	 game.isIdle())
	openLoadDialog();
    }
  }

  //SAVEリスナー
  class SaveListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      //スキップ許可
      game.skipAllowed = true;

      //メッセージ表示待機状態もしくは選択状態では無い場合はセーブしない
      if(game.isAwaitingInput() || game.isSelecting()){
	//セーブ対象がある場合のみセーブを許可
	if(game.gameState.saveEnabled)
	openSaveDialog();
      }
    }
  }

  //設定ボタンリスナー
  class SyncOptionsListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      // The dialog opens at the config button's screen position.
      Point loc = configButton.getLocationOnScreen();

      //コンボボックスの表示を更新する
      if(game.gameState.textDelayOn)
	optionsPanel.textWaitBox.setSelectedIndex(0);
      else
	optionsPanel.textWaitBox.setSelectedIndex(1);
      // Index 0 stands for on and 1 for off; ComboAListener and ComboBListener treat any entry
      // other than "off" as on, so the dialog's item order must keep "off" at index 1 for the
      // settings to round-trip.
      if(game.gameState.transitionDelayOn)
	optionsPanel.transitionBox.setSelectedIndex(0);
      else
	optionsPanel.transitionBox.setSelectedIndex(1);


      //設定パネルを開く
      optionsPanel.showAt(loc.x, loc.y);
    }
  }

  //テキスト待機時間コンボボックスリスナー
  class ComboAListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      // Any item other than the literal "off" switches the delay on.
      if( ((String)optionsPanel.textWaitBox.getSelectedItem()).equals("off") )
	game.gameState.textDelayOn = false;
      else
	game.gameState.textDelayOn = true;
    }
  }

  //トランジション待機時間コンボボックスリスナー
  class ComboBListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      if( ((String)optionsPanel.transitionBox.getSelectedItem()).equals("off") )
	game.gameState.transitionDelayOn = false;
      else
	game.gameState.transitionDelayOn = true;
    }
  }

  //ログボタンリスナー
  class ShowLogListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      // Reads the dialog position before hiding it so the log appears where the dialog was.
      Point loc = optionsPanel.getLocationOnScreen();
      optionsPanel.hideDialog();
      logFrame.showAt(loc.x, loc.y);
    }
  }

  //CLOSEボタンリスナー
  class ToggleOptionsListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      optionsPanel.hideDialog();
    }
  }

   //スキップリスナー
  class SkipListener implements ActionListener{
    public void actionPerformed(ActionEvent e){
      if(game == null) return;

      //スキップが許可されていなければ何もしない
      if(!game.gameState.skipEnabled)
	return;

      //スキップ許可を取り消す
      game.skipAllowed = false;

      //更新スレッドが生きている間は何もしない
      if(updater == null) return;
      // skipAllowed has already been cleared even when these checks return early; click, load and
      // save set it back to true.
      if(updater.isAlive()) return;

      //メッセージ表示待機状態である場合のみ、スキップを許可する
      if(game.isAwaitingInput()){
	//スクリプト更新スレッドを起動する
	updater = new UpdateThread(MainPanel.this);
	updater.start();
      }
    }
  }

  //画面クリックに応じたリスナー
  static class MouseReleaseListener extends MouseAdapter{
    private final MainPanel owner;

    MouseReleaseListener(MainPanel owner){
      this.owner = owner;
    }

    public void mouseReleased(MouseEvent e){
      //スキップ許可
      owner.game.skipAllowed = true;

      //スレッドが作られていない場合はなにもしない
      if(owner.updater == null) return;

      //スレッドが生きている場合、スレッドが終了していないのだから強制終了させる
      //ただしスレッドが即座に終了することは無いのでその点は注意
      if(owner.updater.isAlive()){
	// The running step is only asked to advance through advanceRequested; it decides when to stop,
	// so no new thread starts here.
	owner.game.advanceRequested = true;
	return;
      }

      if(owner.game.isAwaitingInput()){
	//選択状態にし、スクリプト更新スレッドを起動する
	owner.game.gameState.variables.put("click_x", Integer.toString(e.getX()));
	// The click position is stored as decimal strings, e.g. x 120 becomes "120", in the shared
	// variable table before the next step runs.
	owner.game.gameState.variables.put("click_y", Integer.toString(e.getY()));
	owner.updater = new UpdateThread(owner);
	owner.updater.start();
      }else if(owner.game.isSelecting()){
	// A click outside every block gives null and is ignored, leaving the choice pending.
	String spot = owner.scene.findBlockAt(e.getX(), e.getY());
	if(spot != null){
	  //選択を設定
	  owner.game.setSelectedValue(spot);
	  //スクリプト更新スレッドを起動する
	  owner.updater = new UpdateThread(owner);
	  owner.updater.start();
	}
      }
    }
  }
}
