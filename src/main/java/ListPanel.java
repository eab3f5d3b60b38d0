/*
 * A titled, scrolling single-selection list in which each row is paired with an int held at the
 * same index in values. The values array has 256 fixed slots, so adding a 257th item throws
 * ArrayIndexOutOfBoundsException.
 */
import java.awt.Dimension;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

public class ListPanel extends GridPanel {
	JLabel titleLabel;
	DefaultListModel listModel;
	JList list;
	JScrollPane scrollPane;
	int[] values;

	public ListPanel(String title, int width, int height) {
		titleLabel = new JLabel(title);
		listModel = new DefaultListModel();
		list = new JList<String>(listModel);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		list.setFixedCellWidth(width);
		list.setFixedCellHeight(20);
		scrollPane = new JScrollPane(list);
		scrollPane.setPreferredSize(new Dimension(width + 20, height));
		values = new int[256];
		layout.columnWidths = new int[1];
		layout.rowHeights = new int[2];
		addComponent(0, 0, 1, 1, titleLabel);
		addComponent(0, 1, 1, 1, scrollPane);
	}

	void setItem(int n, Object item, int value) {
		// n must already exist in the model, otherwise DefaultListModel throws.
		listModel.set(n, item);
		values[n] = value;
	}

	void addItem(Object item, int value) {
		listModel.addElement(item);
		// The new element's index is size minus one after adding.
		values[listModel.size() - 1] = value;
	}

	void clearItems() {
		listModel.clear();
		// Values are discarded together with the rows so indices stay aligned.
		values = new int[256];
	}
}
