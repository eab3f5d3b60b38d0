/*
 * A dialog whose content panel uses a GridBagLayout; addComponent places a component at a grid
 * cell with a cell span, reusing one shared constraints object whose other settings carry over.
 */
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.JComponent;

public class GridDialog extends BaseDialog {
	GridBagLayout layout;
	GridBagConstraints constraints;

	public GridDialog(Frame frame, String title) {
		super(frame, title);
		layout = new GridBagLayout();
		constraints = new GridBagConstraints();
		contentPanel.setLayout(layout);
	}

	void addComponent(int x, int y, int width, int height, JComponent component) {
		constraints.gridx = x;
		constraints.gridy = y;
		constraints.gridwidth = width;
		constraints.gridheight = height;
		layout.setConstraints(component, constraints);
		contentPanel.add(component);
	}
}
