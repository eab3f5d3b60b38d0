/*
 * A JPanel laid out with GridBagLayout; addComponent sets cell position and span on one shared
 * constraints object, so fill, insets and weights keep whatever was set last.
 */
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class GridPanel extends JPanel {
	GridBagLayout layout;
	GridBagConstraints constraints;

	public GridPanel() {
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		setLayout(layout);
	}

	public void addComponent(int x, int y, int width, int height, JComponent component) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		layout.setConstraints(component, constraints);
		add(component);
	}
}
