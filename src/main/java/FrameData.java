import java.awt.image.BufferedImage;

//画像一枚分のデータを記録しておくクラス
public class FrameData {
  //識別名
  String label;

  //移動力と装甲
  float move;
  float armor;

  //運動性
  float maneuver;

  //待ち数
  int count;

  //アニメーション用管理ユニット
  AnimatedImage tileData = new AnimatedImage();

  //画像
  BufferedImage image;

  //右腕画像
  BufferedImage rightArmImage;

  //左腕画像
  BufferedImage leftArmImage;

  //レイヤー
  int layer;

  //コンストラクタ
  public FrameData(){
  }
}
