// A stand-in sound device for machines without a sound card, not part of the program: it is on
// the classpath of the tests, and of a run on such a machine, so the program's sound code has a
// line to play through. This provider gives Java Sound its one mixer, SilentMixer.
package soundstub;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {

	static final SilentMixer MIXER = new SilentMixer();

	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { MIXER.getMixerInfo() };
	}

	public Mixer getMixer(Mixer.Info info) {
		if (info == null || info.equals(MIXER.getMixerInfo())) {
			return MIXER;
		}
		throw new IllegalArgumentException("not this provider's mixer: " + info);
	}
}
