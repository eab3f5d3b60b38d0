/*
 * Panel that stacks a centred caption above a two-column table, with names on the left and values
 * on the right, filled by the two setters.
 */
import java.awt.Dimension;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JTable;

public class LabeledTable extends GridPanel{
	JLabel label;
	JTable table;
	
	public LabeledTable(String name, int rows, int width, int labelWidth){
		label = new JLabel(name, JLabel.CENTER);
		// The caption is 16 pixels high and two pixels narrower than width, matching the table's
		// two columns, which together total width minus 2.
		label.setPreferredSize(new Dimension(width - 2, 16));
		table = new JTable(rows, 2);
		
		table.setFocusable(false);
		table.setRowSelectionAllowed(false);
		
	    table.getColumnModel().getColumn(0).setPreferredWidth(labelWidth);
	    table.getColumnModel().getColumn(1).setPreferredWidth(width - labelWidth - 2);

	    layout.columnWidths = new int[1];
	    layout.rowHeights = new int[2];
	    
	    constraints.insets = new Insets(1, 1, 1, 1);
		
		addComponent(0,0,1,1,label);
		addComponent(0,1,1,1,table);
	}
	
	void setLeftColumn(String[] names){
		for(int i=0;i<table.getRowCount();i++){
			// A shorter array or a null entry leaves that row's existing text unchanged rather
			// than clearing it. Entries past the row count are ignored.
			if(i<names.length && names[i]!=null){
				table.setValueAt(names[i],i,0);
			}
		}		
	}
	
	void setRightColumn(String[] values){
		for(int i=0;i<table.getRowCount();i++){
			if(i<values.length && values[i]!=null){
				table.setValueAt(values[i],i,1);
			}
		}		
	}
}
