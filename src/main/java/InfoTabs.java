/*
 * Shows details of one unit in four tabs placed at the bottom: a picture of the mech, its weapon
 * stats, and two label and value tables for pilot and mech. Tab titles and row labels come from
 * the configuration with English fallbacks. Each update method points every tab at the same
 * BattleMap and unit, chosen by a slot index or by a UnitState, and then repaints.
 */
import javax.swing.JTabbedPane;

/**
 * Tabbed panel for switchable information views
 */
public class InfoTabs extends JTabbedPane {
	
	MechView viewPanel;  // Canvas for mech components
	WeaponStatsTable weaponPanel; // Canvas for weapon stats of the current component
	LabeledTable pilotPanel;
	LabeledTable mechPanel;
	/**
	 * Sizes match the row counts given to the LabeledTable constructors, six pilot rows and four
	 * mech rows.
	 */
	String[] pilotLabels = new String[6];
	String[] mechLabels = new String[4];

	/**
	 * Constructor
	 */
	public InfoTabs (int width, int height, ConfigReader config) {
		super (BOTTOM);

		/* tab title and contents */    	
		viewPanel = new MechView(width,height);
		weaponPanel = new WeaponStatsTable(config);
		// The same configuration key supplies both this table's heading and its tab title.
		pilotPanel = new LabeledTable(config.getMechPaneValue("pilot", "Pilot"),6,180,70);
		pilotLabels[0] = config.getPilotValue("name", "name");
		pilotLabels[1] = config.getPilotValue("accuracy", "accuracy");
		pilotLabels[2] = config.getPilotValue("agility", "agility");
		pilotLabels[3] = config.getPilotValue("defence", "defence");
		pilotLabels[4] = config.getPilotValue("luck", "luck");
		pilotLabels[5] = config.getPilotValue("strength", "strength");
		pilotPanel.setLeftColumn (pilotLabels);
		mechPanel = new LabeledTable(config.getMechPaneValue("mech", "Mech"),4,180,70);
		mechLabels[0] = config.getMechValue("name", "name");
		mechLabels[1] = config.getMechValue("move", "move");
		mechLabels[2] = config.getMechValue("armor", "armor");
		mechLabels[3] = config.getMechValue("maneuver", "maneuver");
		mechPanel.setLeftColumn (mechLabels);
		add (config.getMechPaneValue("view", "View"), viewPanel);
		add (config.getMechPaneValue("weapon", "Weapon"), weaponPanel);
		add (config.getMechPaneValue("pilot", "Pilot"), pilotPanel);
		add (config.getMechPaneValue("mech", "Mech"), mechPanel);

	}

	
	/**
	 * Update by index into map
	 */
	void updateByIndex (BattleMap mech, int slot) {
		// setMech comes before drawMech because drawing reads the side images from the mech set
		// here.
		viewPanel.setMech(mech);
		viewPanel.drawMech(slot);
		weaponPanel.showEntryAt (mech, slot);
		pilotPanel.setRightColumn (mech.getPilotStatsAt (slot));
		mechPanel.setRightColumn (mech.getMechInfoAt (slot));
		repaint();
	}
	
	/**
	 * Update by index into unit list
	 */
	void updateByUnit (BattleMap mech, UnitState unit) {
		viewPanel.setMech(mech);
		viewPanel.drawUnit (unit);
		weaponPanel.showEntry (mech, unit);
		pilotPanel.setRightColumn (mech.getPilotStats (unit));
		mechPanel.setRightColumn (mech.getMechInfo (unit));
		repaint();
	}
		
}
