/*
 * Draws the scene and plays blocking screen effects over it. Each effect method runs on the
 * caller's thread: it sets mode and the matching progress, offset or shift fields, sleeps interval
 * ms between repaints while paintComponent draws from those fields, and finally returns mode to 0.
 * Fade and wipes capture the live scene into sourceImage first and blend it against targetImage,
 * which only renderTarget fills, so the target is whatever renderTarget last captured; shake also
 * draws targetImage. Separately, startAnimation and stopAnimation control a thread that repaints
 * every frameDelay ms.
 */
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

//透過処理を実行するパネル
public class TransitionPanel extends BasePanel implements Runnable{
  //フレーム表示間隔（ms）
  int frameDelay;
  //アニメーションスレッド
  Thread thread;
  //アニメーションスレッド起動フラグ
  boolean running;
  //アニメーションシーン
  TextEffects scene;
  //環境設定
  ScenarioCursor gameState;
  //トランジション先画像
  BufferedImage targetImage;
  //トランジション元画像
  BufferedImage sourceImage;
  //トランジションモード
  int mode;
  /**
   * progress is the fade alpha from 0 to 1 for mode 1, offset the strip size for modes 2 and 3,
   * step the strip spacing, and shift the vertical offset for mode 4.
   */
  float progress;
  int offset;
  int step;
  int shift;

  //モードについて
  //0:通常
  //1:フェードイン
  //2:ワイプ（横）
  //3:ワイプ（縦）
  //4:揺れ
  //5:トランジション先画像のみ表示

  //コンストラクタ
  public TransitionPanel(int width, int height, 
			 int frameDelay, TextEffects scene, ScenarioCursor gameState){
    super(width, height);

    this.frameDelay = frameDelay;
    this.thread = null;
    this.running = false;
    this.scene = scene;
    this.gameState = gameState;

    //トランジション用の画像を初期化
    targetImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    sourceImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

    //トランジションモードを初期化
    this.mode = 0;
  }

  //指定された画像へと座標をアニメーションさせる
  void animateTo(String name, int x, int y, float alpha,
		 boolean setAlpha, boolean move){
    LoadingAnimation anime = (LoadingAnimation) scene.frameCache.get(name);
    float curX = 0, curY = 0, dX = 0, dY = 0;

    //ポジション移動の有無を確認
    if(move){
      curX = anime.x;
      curY = anime.y;
      // Per-frame increments: x from 0 to 100 over 10 frames gives dX 10 and positions 10, 20, ...
      // 100. With frameCount 0 the loop below does not run and the final assignments place the
      // image directly.
      dX = (float)(x - anime.x) / (float)anime.frameCount;
      dY = (float)(y - anime.y) / (float)anime.frameCount;
    }

    //透過率の変更有無を確認
    boolean changeAlpha = false;
    float dS = 0;
    // Alpha changes only when setAlpha is true and the target differs; it is clamped at 1 during
    // the loop and set exactly at the end.
    if(alpha != anime.alpha && setAlpha){
      changeAlpha = true;
      dS = (alpha - anime.alpha) / anime.frameCount;
    }


    //キャッシュ内の画像を無視するよう指定
    anime.thread = null;

    //アニメーション実行
    for(anime.frameIndex = 0; anime.frameIndex < anime.frameCount; anime.frameIndex++){
      //座標移動
      if(move){
	curX += dX;
	curY += dY;
	anime.x = (int)curX;
	anime.y = (int)curY;
      }

      //透過率補正
      if(changeAlpha){
	anime.alpha += dS;
	if(anime.alpha > 1.0f) anime.alpha = 1.0f;
      }

      //再描画
      repaint();

      //一定時間停止する
      try {
	Thread.sleep(anime.delay);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    //座標値を補正
    anime.frameIndex = anime.frameCount -1;
    // Snaps to the exact target and leaves frameIndex on the last frame.
    if(move){
      anime.x = x;
      anime.y = y;
    }
    if(changeAlpha) anime.alpha = alpha;
  }

  //スクロールのように段階的にずらす
  void animateSteps(String name, int delay, int interval,
		    int x, int y, float alpha, boolean changeAlpha){
    LoadingAnimation anime = (LoadingAnimation) scene.frameCache.get(name);
    float curX = anime.x;
    float curY = anime.y; 
    // Distance per step of interval ms. For example, 90 px over 300 ms in 30 ms steps gives ten
    // steps of 9 px. interval must be above zero.
    float dX = (float)(x - anime.x) * interval / delay;
    float dY = (float)(y - anime.y) * interval / delay;

    //透過率の変更有無を確認
    boolean alphaChanged = false;
    float dS = 0;
    if(alpha != anime.alpha && changeAlpha){
      alphaChanged = true;
      dS = (alpha - anime.alpha) * interval / delay;
    }

    // Runs ceil(delay / interval) times, e.g. 300 and 30 give ten passes, matching the per-step
    // distance above.
    for(int i = 0; i < delay; i += interval){
      curX += dX;
      curY += dY;
      anime.x = (int)curX;
      anime.y = (int)curY;

      //透過率補正
      if(alphaChanged){
	anime.alpha += dS;
	if(anime.alpha > 1.0f) anime.alpha = 1.0f;
      }

      //再描画
      repaint();

      //一定時間停止する
      try {
	Thread.sleep(interval);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    //ポジションを補正
    anime.x = x;
    anime.y = y;

    //透過率を補正
    if(alphaChanged) anime.alpha = alpha;
  }

  //画面を揺らす
  void shake(int duration, int interval, int shiftY){
    mode = 4;
    // Starting at -shiftY makes the first pass flip to +shiftY; duration 100 with interval 25
    // draws +s, -s, +s, -s.
    shift=-shiftY;
    for(int i = 0; i < duration; i += interval){
      //揺らす
      if(shift < 0) shift = shiftY;
      else shift = -shiftY;

      //再描画
      this.repaint();

      //ウェイトを置く
      try {
	Thread.sleep(interval);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    //トランジションモードをもとに戻す
    mode = 0;
    // Repaints once more so the unshifted live scene replaces the last shaken frame.
    this.repaint();
  }

  //ワイプエフェクト（横方向）を実行
  void wipeHorizontal(int delay, int interval, int step){
    //最初にシーン画像をレンダリングする
    renderSource();

    //間隔の２倍ずつ進める
    int stride = interval * 2;

    //ステップ数を更新
    this.step = step;

    //トランジションモードを更新
    mode = 2;
    // Advances by twice the interval but sleeps one interval per pass: delay 400, interval 20,
    // step 40 give offsets 4, 8, ... 36 over nine repaints, always below step.
    for(int i = stride; i < delay; i += stride){
      //ワイプ幅を更新
      offset = i * step / delay;

      //再描画
      repaint();

      //一定時間停止する
      try {
	Thread.sleep(interval);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    //トランジションモードをもとに戻す
    mode = 0;
  }

  //ワイプエフェクト（縦方向）を実行
  void wipeVertical(int delay, int interval, int step){
    //最初にシーン画像をレンダリングする
    renderSource();

    //間隔の２倍ずつ進める
    int stride = interval * 2;

    //ステップ数を更新
    this.step = step;

    //トランジションモードを更新
    mode = 3;
    // Same progression as wipeHorizontal, with strips spanning rows instead of columns.
    for(int i = stride; i < delay; i += stride){
      //ワイプ幅を更新
      offset = i * step / delay;

      //再描画
      repaint();

      //一定時間停止する
      try {
	Thread.sleep(interval);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    //トランジションモードをもとに戻す
    mode = 0;
  }

  //フェードインエフェクトを実行
  void fadeIn(int delay, int interval){
    //最初にシーン画像をレンダリングしておく
    renderSource();

    //透過率を初期化
    progress = 0.0f;

    //透過率をどれだけ更新すればいいか計算する
    float step = (float)interval / (float)delay;

    //トランジションモードを更新
    mode = 1;
    // step is interval/delay, e.g. 20/200 gives 0.1 so ten passes reach 1; the clamp keeps float
    // rounding from going past 1.
    for(int i = 0; i < delay; i += interval){
      //透過率を補正
      progress += step;
      if(progress > 1.0f) progress = 1.0f;

      //再描画
      repaint();

      //一定時間停止する
      try {
	Thread.sleep(interval);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    //トランジションモードをもとに戻す
    mode = 0;
  }

  //トランジション元の画像をレンダリングするメソッド
  void  renderSource(){
    Graphics2D sceneG2 = sourceImage.createGraphics();
    scene.paintImages(sceneG2, this);
    sceneG2.setComposite(AlphaComposite.SrcOver);
    scene.paintBlocks(sceneG2);
    sceneG2.dispose();
  }

  //トランジション先の画像をレンダリングするメソッド
  void  renderTarget(){
    Graphics2D sceneG2 = targetImage.createGraphics();
    scene.paintImages(sceneG2, this);
    sceneG2.setComposite(AlphaComposite.SrcOver);
    scene.paintBlocks(sceneG2);
    sceneG2.dispose();
  }

  //アニメーションスレッド実行中処理
  //char表示＆アニメーション更新（スレッド呼び出し用）
  public void run() {
    //アニメーションスレッドのループ内で何を行うか
    while(running && (thread != null)){
      //アニメーション更新＆描画更新
      repaint();

      try {
	Thread.sleep(frameDelay);
      } catch (InterruptedException e) {
	e.printStackTrace();
      }
    }

    // Clearing the handle lets a later startAnimation create a fresh thread.
    thread = null;
  }

  //アニメーションスレッド起動
  void startAnimation(){
    //アニメーションスレッドフラグを有効化する
    running = true;

    //起動していなければスレッドを起動する
    if(thread == null){
      // If the previous thread has not exited yet, only running is set again and that thread keeps
      // looping.
      thread = new Thread(this);
      thread.start();
    }
  }

  //アニメーションスレッドを停止
  void stopAnimation(){
    //アニメーションスレッドフラグを無効化する
    running = false;

    //アニメーションスレッドを破棄する
    try{
      if(thread != null){
	thread.join();
      }
    }catch(InterruptedException e){
      e.printStackTrace();
    }catch(NullPointerException e){
      e.printStackTrace();
    }
    thread = null;
  }

  //描画
  public void paintComponent(Graphics g){
    Graphics2D g2 = (Graphics2D) g;

    switch(mode){
    case 0:
      if(scene == null) return;
      //テクスチャ描画
      scene.paintImages(g2, this);
      //エフェクト描画
      g2.setComposite(AlphaComposite.SrcOver);
      scene.paintBlocks(g2);
      // The caret is drawn only when gameState.state is 2, with the clip cleared first.
      if(gameState.state == 2){
	g2.setClip(null);
	scene.drawCaret(g2);
      }
      break;
    case 1:
      //描画
      g2.drawImage(targetImage, 0, 0, this);
      // The target is drawn opaque and the captured source on top at alpha progress, so the
      // start-of-effect scene grows from invisible to full over the target.
      g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, progress));
      g2.drawImage(sourceImage, 0, 0, this);
      break;
    case 2:
      //描画
      g2.drawImage(targetImage, 0, 0, this);
      if(offset > 0){
	for(int i = 0; i < width; i+=step){
	  // Copies offset-wide columns of the source every step pixels; getSubimage throws
	  // RasterFormatException if a strip would pass the right edge, so i + offset must stay within
	  // width.
	  g2.drawImage(sourceImage.getSubimage(i, 0, offset, height), i, 0, this);
	}
      }
      break;
    case 3:
      //描画
      g2.drawImage(targetImage, 0, 0, this);
      if(offset > 0){
	for(int i = 0; i < height; i+=step){
	  g2.drawImage(sourceImage.getSubimage(0, i, width, offset), 0, i, this);
	}
      }
      break;
    case 4:
      g2.setColor(Color.black);
      // The black fill covers the band left uncovered when the target image is shifted up or down.
      g2.fillRect(0, 0, width, height);
      g2.drawImage(targetImage, 0, shift, this);
      break;
    case 5:
      g2.drawImage(targetImage, 0, 0, this);
      break;
    //0:通常
    //1:フェードイン
    //2:ワイプ（横）
    //3:ワイプ（縦）
    //4:揺れ
    //5:トランジション先画像のみ表示
    }
  }
}
