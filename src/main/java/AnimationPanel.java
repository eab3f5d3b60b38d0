/*
 * Shows a frame sequence centred on a black panel and cycles its frames on a background thread.
 * setAnimation stops any running loop by clearing the shared thread field and resets the frame
 * index. startAnimating then starts run, which advances the frame and repaints until thread
 * becomes null. A sequence of one frame or fewer gets a single repaint and no thread.
 */
import java.awt.Color;
import java.awt.Graphics;

// Animation viewer.
public class AnimationPanel extends BasePanel implements Runnable {

	volatile Thread thread = null;
	AnimatedImage animation = null;
	int offsetX, offsetY;

	public AnimationPanel(int w, int h) {
		super(w, h);
	}

	// Load a frame sequence.
	void setAnimation(AnimatedImage a) {
		thread = null;
		if (animation != null) {
			if (animation.size() > 1) {
				try {
					// The old loop checks thread once per delay, so waiting twice the delay gives
					// it time to exit before animation is replaced.
					Thread.sleep(animation.delay * 2);
				} catch (InterruptedException ex) {
					ex.printStackTrace();
				}
			}
		}
		animation = a;
		animation.thread = null;
		animation.frameIndex = 0;
		// Centres the frame, for example (200 - 100) / 2 = 50.
		offsetX = (width - animation.width) / 2;
		offsetY = (height - animation.height) / 2;
		startAnimating();
	}

	// Animation Loop.
	public void run() {
		while (thread != null) {
			animation.frameIndex++;
			if (animation.frameIndex >= animation.frameCount) {
				animation.frameIndex = 0;
			}
			repaint();
			try {
				Thread.sleep(animation.delay);
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		}
		thread = null;
	}

	void startAnimating() {
		if (animation.size() <= 1) {
			thread = null;
			repaint();
			return;
		}
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public void paintComponent(Graphics g) {
		if (animation == null) {
			return;
		}
		g.setColor(Color.black);
		g.fillRect(0, 0, width, height);
		g.drawImage(animation.currentFrame(), offsetX, offsetY, this);
	}

}
