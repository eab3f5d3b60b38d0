import java.awt.Dimension;

import javax.swing.JPanel;

/**
 * Panel of a fixed size, kept in width and height for the subclasses that draw into it.
 */
public class BasePanel extends JPanel {

	int width, height;

	public BasePanel(int w, int h) {
		width = w;
		height = h;
		setPreferredSize(new Dimension(w, h));
	}

}
