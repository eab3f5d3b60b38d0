/*
 * Panel with a title label above a scrollable table that allows one selected row at a time. The
 * table model starts with the given titles as columns and rowCount empty rows; callers fill cells
 * through table and listen on selectionModel for row choices.
 */
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableModel;

public class PlatoonPanel extends GridPanel {
    JLabel titleLabel;
    DefaultTableModel tableModel;
    JTable table;
    JScrollPane scrollPane;
    ListSelectionModel selectionModel;

    public PlatoonPanel(String headerText, String[] titles, int rowCount, int panelWidth, int panelHeight) {

        titleLabel = new JLabel(headerText);

        tableModel = new DefaultTableModel(titles, rowCount);
        table = new JTable(tableModel);
        table.setRowHeight(20);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        selectionModel = table.getSelectionModel();

        scrollPane = new JScrollPane(table);
        scrollPane.setPreferredSize(new Dimension(panelWidth, panelHeight));

        // One column and two rows: label in row 0, scroll pane in row 1.
        layout.columnWidths = new int[1];
        layout.rowHeights = new int[2];

        addComponent(0, 0, 1, 1, titleLabel);
        addComponent(0, 1, 1, 1, scrollPane);

    }

    /**
     * Blanks the first two columns of every row but keeps the row count, so the table stays padded
     * with empty rows.
     */
    void clearRows() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            table.setValueAt(null, i, 0);
            table.setValueAt(null, i, 1);
        }
    }
}
