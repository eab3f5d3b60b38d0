/*
 * Plays a sound through AudioBase for .wav files with gain above -39, otherwise through an applet
 * AudioClip, looping if asked. stopAll stops the clip and, for the wav player, turns looping off
 * and drops its gain to -40.
 */
import java.applet.Applet;
import java.applet.AudioClip;
import java.net.URL;

public class SoundPlayer2
{

 AudioClip clip = null;
 AudioBase wavPlayer= null;
 


 public SoundPlayer2()
 {
 }

 void stopAll()
 {
 if(wavPlayer!= null)
  {
  wavPlayer.clip= null;
  wavPlayer.setLooping(false);
  if(wavPlayer.gainControl != null)
   {
   wavPlayer.gainControl.setValue(-40.0f);
   }
  }
 if(clip != null)
 {
  clip.stop();
 }


 }

 void play(String _name, URL _url, float _gain, boolean _isLooping)
 {
 // At -39 or below the sound goes to AudioClip, which is given no gain.
 if(
 ( _name.endsWith(".wav") ) &&
 ( _gain > -39.0f)
 )
  {
  wavPlayer= new AudioBase();
  wavPlayer.load(_url);
  wavPlayer.setGain(_gain);
  wavPlayer.setLooping(_isLooping);
  wavPlayer.start();
  }
 else
  {
  clip = Applet.newAudioClip(_url);
  if(_isLooping)
   {
   clip.loop();
   }
  else
   {
   clip.play();
   }

  }
 }



}
