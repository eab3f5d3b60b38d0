/*
 * Describes one media item tagged by kind: 0 end offset after text (4 plus "abc" gives 7), 1
 * empty, 2 sound with gain, 3 plain offset.
 */
import java.net.URL;

public class MediaSource {
  int kind;
  //（テキスト用）文字フレーム位置
  int offset;
  URL url;
  float gain;

  public MediaSource(int offset){
    kind = 3;
    this.offset = offset;
  }

  public MediaSource(URL sound, float gain){
    kind = 2;
    this.url = sound;
    this.gain = gain;
  }

  public MediaSource(){
    kind = 1;
  }

  public MediaSource(int offset, String data){
    kind = 0;
    this.offset = offset + data.length();
  }
}
