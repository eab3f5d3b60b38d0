/*
 * Shows log text in a scrollable window sized by the given row and column counts; closing only
 * hides it, so the same frame can be shown again at a chosen screen position.
 */
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

//ログを表示するためのパネル
public class LogFrame extends JFrame{
  //ログ表示エリア
  JTextArea textArea;

  //スクロールペイン
  JScrollPane scrollPane;

  //表示位置
  int x, y;

  //コンストラクタ（サイズ指定つきコンストラクタ）
  public LogFrame(String title, int rows, int cols){
    super(title);

    //テキストボックスを作成する
    textArea = new JTextArea(rows, cols);

    //スクロールペインを作成
    scrollPane = new JScrollPane(textArea);

    //スクロールペインをフレームに追加
    getContentPane().add(scrollPane);

    //フレームサイズを設定する
    pack();

    //クローズ操作を設定する
    setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
  }

  //ログを指定座標で表示する
  public void showAt(int x, int y){
    this.x = x;
    this.y = y;

    // Sizing, positioning and showing are queued to the Swing event thread, so this may be called
    // from any thread; pack runs again to fit the current content.
    SwingUtilities.invokeLater(
		  new Runnable(){
		    public void run(){
		      //サイズ補正
		      pack();
		      //位置を指定する
		      setLocation(LogFrame.this.x, LogFrame.this.y);
		      //フレームを表示
		      show();
		    }
		  }
    );
  }
}
