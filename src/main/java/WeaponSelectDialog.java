/*
 * Dialog with a table header and a three-row ComponentTable. Each row holds a slot button in
 * column 0 and that slot's weapon name, range, energy, ground, air and rest in columns 1 to 6.
 * Headings and button texts come from ConfigReader, with English defaults. showWeapon reads the
 * selected unit's slot indices from the BattleMap, looks each weapon up in map.weapons, fills or
 * clears the row, and then repacks the dialog.
 */
import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
* 右・左・背面のボタンと，それぞれの武器の情報を表に並べたダイアログ。
*/
public class WeaponSelectDialog extends GridDialog{
	ComponentTable table;
	DefaultTableModel model;
	JTableHeader header;

	JButton rightButton;
	JButton leftButton;
	JButton backButton;

	String[] labels;

	public WeaponSelectDialog(Frame f, ConfigReader config){
		super(f, config.getWeaponValue("title", "Select Weapon"));

		// Seven headings. Column 0 is blank because it holds the buttons. labels.length also
		// bounds the loops in showWeapon that clear rows.
		labels = new String[7];
	
	    labels[0] = "";
	    labels[1] = config.getWeaponValue("name", "name");
	    labels[2] = config.getWeaponValue("range", "range");
	    labels[3] = config.getWeaponValue("energy", "energy");
	    labels[4] = config.getWeaponValue("ground", "ground");
	    labels[5] = config.getWeaponValue("air", "air");
	    labels[6] = config.getWeaponValue("rest", "rest");
	    
	    // Rows are fixed at three; showWeapon fills row 0 from rightWeapon, row 1 from leftWeapon and
	    // row 2 from backWeapon.
	    model = new DefaultTableModel(labels, 3);
	    table = new ComponentTable(model);
	    header = table.getTableHeader();
	    
	    table.setFocusable(false);
	    table.setRowSelectionAllowed(false);
	    
	    rightButton = new JButton(config.getWeaponValue("right", "Right"));
	    leftButton = new JButton(config.getWeaponValue("left", "Left"));
	    backButton = new JButton(config.getWeaponValue("back", "Back"));
	    
	    // Storing JButtons as cell values makes ComponentTable draw and edit them as real buttons.
	    table.setValueAt(rightButton, 0, 0);
	    table.setValueAt(leftButton, 1, 0);
	    table.setValueAt(backButton, 2, 0);
	    // Sizes each row and column 0 to its button before the first pack, so the buttons show at
	    // full size from the start.
	    fitComponent(0, 0, rightButton);
	    fitComponent(1, 0, leftButton);
	    fitComponent(2, 0, backButton);
	    
	    // One column and two rows for the grid: the header, then the table.
	    layout.columnWidths = new int[1];
	    layout.rowHeights = new int[2];
	    
	    // The header is added by hand because the table is not in a scroll pane, which is where
	    // JTable normally places its header.
	    addComponent(0,0,1,1,header);
	    addComponent(0,1,1,1,table);
	    
	    pack();
	}
	
	/**
	 * Grows the row height and the column's preferred width to fit the component plus 5 pixels,
	 * and never shrinks either. For example, an 80 by 26 button in a column 75 wide gets a
	 * preferred width of 85. The check reads the current width but sets the preferred width.
	 */
	void fitComponent(int row, int column, JComponent component){
		Dimension prefDim = component.getPreferredSize();
		if(table.getRowHeight(row)<prefDim.height){
			table.setRowHeight(row, prefDim.height);
		}
		
	    if(table.getColumnModel().getColumn(column).getWidth()<prefDim.width+5){
	    	table.getColumnModel().getColumn(column).setPreferredWidth(prefDim.width+5);
	    }		
	}
	
	/**
	* 選択中ユニットの3つの武器欄の情報を表に表示する。
	*/
	void showWeapon(BattleMap map){
		// unitIndex must index map.units. A negative slot index means the slot is empty, and
		// the row's data cells are cleared.
		if(map.units[map.unitIndex].rightWeapon>=0){
			// Numbers are shown as Float.toString text, so a range of 3 shows as "3.0".
			table.setValueAt(map.weapons[map.units[map.unitIndex].rightWeapon].name,0,1);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].rightWeapon].range),0,2);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].rightWeapon].energy),0,3);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].rightWeapon].ground),0,4);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].rightWeapon].air),0,5);
			// The last column shows the unit's own counter for the slot (rightRounds, leftRounds or backRounds),
			// not a weapon field.
			table.setValueAt(Integer.toString(map.units[map.unitIndex].rightRounds),0,6);
		}
		else{
			// Starts at 1 so the slot button in column 0 stays.
			for(int i=1;i<labels.length;i++){
				table.setValueAt(null,0,i);
			}
		}

		if(map.units[map.unitIndex].leftWeapon>=0){
			table.setValueAt(map.weapons[map.units[map.unitIndex].leftWeapon].name,1,1);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].leftWeapon].range),1,2);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].leftWeapon].energy),1,3);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].leftWeapon].ground),1,4);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].leftWeapon].air),1,5);
			table.setValueAt(Integer.toString(map.units[map.unitIndex].leftRounds),1,6);
		}
		else{
			for(int i=1;i<labels.length;i++){
				table.setValueAt(null,1,i);
			}
		}
		
		if(map.units[map.unitIndex].backWeapon>=0){
			table.setValueAt(map.weapons[map.units[map.unitIndex].backWeapon].name,2,1);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].backWeapon].range),2,2);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].backWeapon].energy),2,3);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].backWeapon].ground),2,4);
			table.setValueAt(Float.toString(map.weapons[map.units[map.unitIndex].backWeapon].air),2,5);
			table.setValueAt(Integer.toString(map.units[map.unitIndex].backRounds),2,6);
		}
		else{
			for(int i=1;i<labels.length;i++){
				table.setValueAt(null,2,i);
			}
		}
	
		// Repacks because new text can change the widths the columns need.
		pack();	    
	}
}
