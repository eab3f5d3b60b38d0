import java.awt.image.BufferedImage;

//画像一枚分のデータを記録しておくクラス
public class FrameData {
  //識別名
  String label;

  //座標
  float posX;
  float posY;

  //透過率
  float alpha;

  //種別
  int type;

  //アニメーション用管理ユニット
  AnimatedImage tileData = new AnimatedImage();

  //画像
  BufferedImage image;

  //シャドウ適用済み画像
  BufferedImage shadowImage;

  //マスク適用済み画像
  BufferedImage maskImage;

  //レイヤー
  int layer;

  //コンストラクタ
  public FrameData(){
  }
}
