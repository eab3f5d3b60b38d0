/*
 * Replaces any current SoundPlayer with one built from the given source and gain, starting it only
 * when openLine succeeds.
 */
import java.net.URL;

class MusicTrack {
	SoundPlayer player;

	void load(URL source, float gain) {
		if (player != null) {
			player.line = null;
			if (player.gainControl != null) {
				player.gainControl.setValue(-40);
			}
		}
		player = new SoundPlayer();
		player.load(source);
		player.setGain(gain);
		if (player.openLine()) {
			player.start();
		}
	}
}
