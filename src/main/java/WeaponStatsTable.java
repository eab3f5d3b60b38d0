/*
 * Panel with a header and an eight-row JTable laid out by property rather than by slot. Rows run
 * from name to weight, columns 1 to 3 are the right, left and back slots, and column 0 holds the
 * row labels. showEntry takes the slot data from a separate UnitState. showEntryAt takes it from
 * map.units[index]. Both then read weapon properties from map.weapons by slot index and write the
 * same cells.
 */
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;

/**
* 右・左・背面の武器の情報を行ごとに並べた表。
*/
public class WeaponStatsTable extends GridPanel{
	/**
	 * Four columns: a blank label column, then the three slots.
	 */
	String[] columnLabels = new String[4];
	String[] rowLabels;

	DefaultTableModel model;
	JTable table;
	JTableHeader header;

	public WeaponStatsTable(ConfigReader config){
	    columnLabels[0] = "";
	    columnLabels[1] = config.getWeaponValue("right", "Right");
	    columnLabels[2] = config.getWeaponValue("left", "Left");
	    columnLabels[3] = config.getWeaponValue("back", "Back");

		// The order must match the row numbers hard-coded in both fill methods: 0 is name and 7 is
		// weight.
		rowLabels = new String[8];
	
	    rowLabels[0] = config.getWeaponValue("name", "name");
	    rowLabels[1] = config.getWeaponValue("range", "range");
	    rowLabels[2] = config.getWeaponValue("energy", "energy");
	    rowLabels[3] = config.getWeaponValue("ground", "ground");
	    rowLabels[4] = config.getWeaponValue("air", "air");
	    rowLabels[5] = config.getWeaponValue("rest", "rest");
	    rowLabels[6] = config.getWeaponValue("armor", "armor");
	    rowLabels[7] = config.getWeaponValue("weight", "weight");
	    
	    // The row count comes from rowLabels.length, so adding a label adds a row, but the fill
	    // methods only write rows 0 to 7.
	    model = new DefaultTableModel(columnLabels, rowLabels.length);
	    table = new JTable(model);
	    header = table.getTableHeader();
	    
	    table.setFocusable(false);
	    table.setRowSelectionAllowed(false);
	    
	    // Labels are written into column 0 once. The fill methods never touch column 0, so the
	    // labels survive clearing.
	    for(int i=0;i<rowLabels.length;i++){
	    	table.setValueAt(rowLabels[i], i, 0);
	    }
	    
	    // One column and two rows for the grid: the header, then the table.
	    layout.columnWidths = new int[1];
	    layout.rowHeights = new int[2];

	    // The header is added by hand because the table is not in a scroll pane.
	    addComponent(0, 0, 1, 1, header);
	    addComponent(0, 1, 1, 1, table);
	}
	
	/**
	 * Column 1 comes from rightWeapon, column 2 from leftWeapon and column 3 from backWeapon. A
	 * negative index clears the whole column, name included.
	 */
	void showEntry(BattleMap map, UnitState state){
		if(state.rightWeapon>=0){
			table.setValueAt(map.weapons[state.rightWeapon].name,0,1);
			table.setValueAt(Float.toString(map.weapons[state.rightWeapon].range),1,1);
			table.setValueAt(Float.toString(map.weapons[state.rightWeapon].energy),2,1);
			table.setValueAt(Float.toString(map.weapons[state.rightWeapon].ground),3,1);
			table.setValueAt(Float.toString(map.weapons[state.rightWeapon].air),4,1);
			// Rows 5 and 6 come from the unit state (rightRounds/rightArmor, leftRounds/leftArmor, backRounds/backArmor),
			// not from the weapon.
			table.setValueAt(Integer.toString(state.rightRounds),5,1);
			// Armor is shown as Float.toString text, for example 2.5 as "2.5", while rounds use
			// Integer.toString, for example 12 as "12".
			table.setValueAt(Float.toString(state.rightArmor),6,1);
			// After the two unit rows, weight comes from the weapon again.
			table.setValueAt(Float.toString(map.weapons[state.rightWeapon].weight),7,1);
		}
		else{
			// Clears all rows of this slot's column, rowLabels.length of them.
			for(int i=0;i<rowLabels.length;i++){
				table.setValueAt(null, i, 1);
			}
		}

		if(state.leftWeapon>=0){
			table.setValueAt(map.weapons[state.leftWeapon].name,0,2);
			table.setValueAt(Float.toString(map.weapons[state.leftWeapon].range),1,2);
			table.setValueAt(Float.toString(map.weapons[state.leftWeapon].energy),2,2);
			table.setValueAt(Float.toString(map.weapons[state.leftWeapon].ground),3,2);
			table.setValueAt(Float.toString(map.weapons[state.leftWeapon].air),4,2);
			table.setValueAt(Integer.toString(state.leftRounds),5,2);
			table.setValueAt(Float.toString(state.leftArmor),6,2);
			table.setValueAt(Float.toString(map.weapons[state.leftWeapon].weight),7,2);
		}
		else{
			for(int i=0;i<rowLabels.length;i++){
				table.setValueAt(null, i, 2);
			}
		}
		
		if(state.backWeapon>=0){
			table.setValueAt(map.weapons[state.backWeapon].name,0,3);
			table.setValueAt(Float.toString(map.weapons[state.backWeapon].range),1,3);
			table.setValueAt(Float.toString(map.weapons[state.backWeapon].energy),2,3);
			table.setValueAt(Float.toString(map.weapons[state.backWeapon].ground),3,3);
			table.setValueAt(Float.toString(map.weapons[state.backWeapon].air),4,3);
			table.setValueAt(Integer.toString(state.backRounds),5,3);
			table.setValueAt(Float.toString(state.backArmor),6,3);
			table.setValueAt(Float.toString(map.weapons[state.backWeapon].weight),7,3);
		}
		else{
			for(int i=0;i<rowLabels.length;i++){
				table.setValueAt(null, i, 3);
			}
		}
	}
	
	/**
	 * Fills the same cells as showEntry, but takes slot indices, rounds and armor from
	 * map.units[index], so index must fall inside map.units. The right, left and back slots map to
	 * columns 1, 2 and 3, and a negative slot index clears that whole column. Unlike
	 * WeaponSelectDialog.showWeapon, no pack follows; each setValueAt fires a model event that
	 * repaints the table.
	 */
	void showEntryAt(BattleMap map, int index){
		if(map.units[index].rightWeapon>=0){
			table.setValueAt(map.weapons[map.units[index].rightWeapon].name,0,1);
			table.setValueAt(Float.toString(map.weapons[map.units[index].rightWeapon].range),1,1);
			table.setValueAt(Float.toString(map.weapons[map.units[index].rightWeapon].energy),2,1);
			table.setValueAt(Float.toString(map.weapons[map.units[index].rightWeapon].ground),3,1);
			table.setValueAt(Float.toString(map.weapons[map.units[index].rightWeapon].air),4,1);
			// Rows 5 and 6 come from the unit, not the weapon, just as in showEntry.
			table.setValueAt(Integer.toString(map.units[index].rightRounds),5,1);
			table.setValueAt(Float.toString(map.units[index].rightArmor),6,1);
			table.setValueAt(Float.toString(map.weapons[map.units[index].rightWeapon].weight),7,1);
		}
		else{
			for(int i=0;i<rowLabels.length;i++){
				table.setValueAt(null, i, 1);
			}
		}

		if(map.units[index].leftWeapon>=0){
			table.setValueAt(map.weapons[map.units[index].leftWeapon].name,0,2);
			table.setValueAt(Float.toString(map.weapons[map.units[index].leftWeapon].range),1,2);
			table.setValueAt(Float.toString(map.weapons[map.units[index].leftWeapon].energy),2,2);
			table.setValueAt(Float.toString(map.weapons[map.units[index].leftWeapon].ground),3,2);
			table.setValueAt(Float.toString(map.weapons[map.units[index].leftWeapon].air),4,2);
			table.setValueAt(Integer.toString(map.units[index].leftRounds),5,2);
			table.setValueAt(Float.toString(map.units[index].leftArmor),6,2);
			table.setValueAt(Float.toString(map.weapons[map.units[index].leftWeapon].weight),7,2);
		}
		else{
			for(int i=0;i<rowLabels.length;i++){
				table.setValueAt(null, i, 2);
			}
		}
		
		if(map.units[index].backWeapon>=0){
			table.setValueAt(map.weapons[map.units[index].backWeapon].name,0,3);
			table.setValueAt(Float.toString(map.weapons[map.units[index].backWeapon].range),1,3);
			table.setValueAt(Float.toString(map.weapons[map.units[index].backWeapon].energy),2,3);
			table.setValueAt(Float.toString(map.weapons[map.units[index].backWeapon].ground),3,3);
			table.setValueAt(Float.toString(map.weapons[map.units[index].backWeapon].air),4,3);
			table.setValueAt(Integer.toString(map.units[index].backRounds),5,3);
			table.setValueAt(Float.toString(map.units[index].backArmor),6,3);
			table.setValueAt(Float.toString(map.weapons[map.units[index].backWeapon].weight),7,3);
		}
		else{
			for(int i=0;i<rowLabels.length;i++){
				table.setValueAt(null, i, 3);
			}
		}
	}
}
