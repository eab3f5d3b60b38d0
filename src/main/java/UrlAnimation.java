import java.net.URL;

// An organized animation sequence which knows it's own URL.
public class UrlAnimation extends AnimatedImage {

	/**
	 * Nothing in this class or LoadingAnimation assigns this field.
	 */
	URL sourceUrl;

}
