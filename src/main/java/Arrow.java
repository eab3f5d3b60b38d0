/*
 * Builds the game's window contents and starts it. main creates the instance, sets the look and
 * feel, calls buildScreens, adds the result to the shared frame, shows the frame, and only then
 * calls releaseScreens. buildScreens reads ./data/ui.xml when it exists and creates the board and
 * two screens only when ./data/00.dat exists. The novel screen is always built, and all screens
 * are stacked in a CardLayout that opens on "Novel".
 */
import java.awt.CardLayout;
import java.io.File;

public class Arrow extends MainFrame {
	ConfigReader uiConfig;
	BattleMap board;

	MainPanel novelScreen;
	UnitEditorPanel platoonScreen;
	GameFrame tacticsScreen;
	CardLayout cards;

	/**
	 * When a data file is absent, the matching fields stay null and are passed on as null to the
	 * screens that are built.
	 */
	public void buildScreens() {
		if (new File("./data/ui.xml").exists()) {
			uiConfig = new ConfigReader();
			uiConfig.load("./data/ui.xml");
		} else {
			uiConfig = null;
		}
		if (new File("./data/00.dat").exists()) {
			board = new BattleMap(15, 15, uiConfig);

			platoonScreen = new UnitEditorPanel();
			platoonScreen.buildInterface(MainFrame.frame, board, this, uiConfig);

			tacticsScreen = new GameFrame();
			tacticsScreen.initialize(MainFrame.frame, board, this, uiConfig);
		}
		else {
			board = null;
			platoonScreen = null;
			tacticsScreen = null;
		}
		novelScreen = new MainPanel();
		novelScreen.buildUi(MainFrame.frame, board, this, uiConfig);

		cards = new CardLayout();
		this.setLayout(cards);
		add(novelScreen, "Novel");
		// The two cards are added only when the data file exists; CardLayout.show with a missing
		// name does nothing.
		if (platoonScreen != null) {
			add(platoonScreen, "Platoonform");
		}
		if (tacticsScreen != null) {
			add(tacticsScreen, "Tactics");
		}
		cards.show(this, "Novel");
	}

	/**
	 * Relies on buildScreens having run, since novelScreen is created there; board is null without
	 * the data file.
	 */
	public void releaseScreens() {
		if (board != null) {
			board.startLoad();
		}
		novelScreen.restartGame();
	}

	public static void main(String[] args) {
		Arrow app = new Arrow();
		MainFrame.initLookAndFeel();
		app.buildScreens();
		MainFrame.frame.getContentPane().add(app);
		MainFrame.showFrame();

		app.releaseScreens();

		System.out.println("ARROW Game System v1.3.0 (C) Taro Example");
		System.out.println("http://www.game-site.example/");
	}
}
