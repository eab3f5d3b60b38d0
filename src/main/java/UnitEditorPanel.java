/*
 * Platoon editor where the user builds side 0 units from pilot, mech and weapon lists, keeps them
 * in a table and sends them to the field. buildInterface creates the widgets and listeners, and
 * afterLoad must run after it to fill the pilot and mech lists and split the state's units into
 * units and reservedUnits. The list listeners edit the shared currentUnit; Add stores it by pilot,
 * Delete removes a row, and Go checks the placement area before opening the confirm dialog. Its OK
 * places every unit at random and rebuilds state.units.
 */
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;




public class UnitEditorPanel extends EditorFrame
{


 AnimationPanel preview;
 InfoTabs infoTabs;

 /**
  * Screen position of the Go button, where the confirm dialog is shown.
  */
 Point buttonLocation;
 MessageDialog confirmDialog;
 ListPanel 	pilotSelector,
                     mechSelector,
                     rightSelector,
                     leftSelector,
                     backSelector;

 JPanel selectorPanel;

 PlatoonPanel platoonPanel;

 JButton 	addButton,
		deleteButton,
		goButton;

 /**
  * currentUnit is the unit the lists edit. selectedUnit is a scratch reference that
  * findCurrentUnitIndex and the listeners set and then reset to null.
  */
 UnitState 	currentUnit,
			selectedUnit;

 /**
  * units holds the side 0 units edited here, in table row order; reservedUnits keeps all other
  * sides untouched and appends them after units on confirm.
  */
 Vector 	units,
			reservedUnits;
 /**
  * Null when run standalone through createDefault; Confirm then skips switching to the Tactics
  * card.
  */
 Arrow arrow;

 /**
  * The two column titles of the platoon table.
  */
 String [] unitTypeNames = new String[2];
 /**
  * Standalone setup with no frame, map or main screen, then the load and save buttons go into
  * column 2 at rows 7 and 8, which buildInterface leaves free.
  */
 public void createDefault()
 {
 buildInterface(null, null, null, new ConfigReader());

 addComponent(2, 7, 1, 1, loadButton);
 addComponent(2, 8, 1, 1, saveButton);

 }

 public void buildInterface(JFrame _frame, BattleMap _map, Arrow _mainScreen, ConfigReader _cfg)
 {
 int panelWidth 	= 100,
		       panelHeight = 120;
 // Without a map, the base class default setup runs instead of setState.
 if(_map != null)
    setState(_map);
 else
    super.createDefault();


  // A null frame keeps whatever frame is already set.
  if(_frame != null)
   frame = _frame;

  arrow = _mainScreen;

	 pilotSelector 		= new ListPanel(_cfg.getPlatoonValue("pilot", "pilot"), panelWidth, panelHeight);
	 mechSelector			= new ListPanel(_cfg.getPlatoonValue("mech", "mech"), panelWidth, panelHeight);
	 rightSelector   		= new ListPanel(_cfg.getPlatoonValue("right", "right"), panelWidth, panelHeight);
	 leftSelector   			= new ListPanel(_cfg.getPlatoonValue("left", "left"), panelWidth, panelHeight);
	 backSelector  			= new ListPanel(_cfg.getPlatoonValue("back", "back"), panelWidth, panelHeight);

  selectorPanel= new JPanel(new FlowLayout());
  selectorPanel.add(pilotSelector);
  selectorPanel.add(mechSelector);
  selectorPanel.add(rightSelector);
  selectorPanel.add(leftSelector);
  selectorPanel.add(backSelector);


  unitTypeNames[0]= _cfg.getNestedPlatoonValue("pilot", "pilot");
  unitTypeNames[1]= _cfg.getNestedPlatoonValue("mech", "mech");

  // 32 empty rows to start, and a width of 220 pixels (two panel widths plus 20).
  platoonPanel = new PlatoonPanel(_cfg.getPlatoonValue("platoon", "Platoon"), unitTypeNames, 32, panelWidth*2+ 20, 240);


  preview			 = new AnimationPanel(128, 128);

		infoTabs 			= new InfoTabs(320, 200, _cfg);

  addButton 		= new JButton(_cfg.getPlatoonValue("add", "<< add / change"));
		addButton.setPreferredSize(new Dimension(128, 22));

  deleteButton	= new JButton(_cfg.getPlatoonValue("del",">> delete"));
		deleteButton.setPreferredSize(new Dimension(128, 22));
  goButton 		= new JButton("GO");
		goButton.setPreferredSize(new Dimension(128, 22));




  confirmDialog  = new MessageDialog(frame, _cfg.getPlatoonValue("tofield", "to field"),
_cfg.getTofieldValue("ok", "O.K.?"), _cfg.getTofieldValue("yes", "Yes"), _cfg.getTofieldValue("cancel", "Cancel"));

  constraints.anchor = GridBagConstraints.NORTHWEST;

		// Five columns by nine rows. Columns 1 and 3 are 5-pixel spacers; row 2 puts 5 pixels
		// between the preview and Add, and row 5 puts 20 pixels between Delete and Go.
		layout.columnWidths	= new int[5];
		layout.rowHeights	= new int[9];
		layout.columnWidths[1]= 5;
		layout.columnWidths[3]= 5;
  layout.rowHeights[2]= 5;
  layout.rowHeights[5]= 20;

   	 // The selectors span all five columns in row 0. The table and the info tabs span rows 1 to 8
   	 // in columns 0 and 4, and column 2 holds the preview and buttons.
   	 addComponent(0, 0, 5, 1, selectorPanel);
	 	addComponent(0, 1, 1, 8, platoonPanel);
  addComponent(2, 1, 1, 1, preview );
  addComponent(2, 3, 1, 1, addButton);
  addComponent(2, 4, 1, 1, deleteButton);
  addComponent(2, 6, 1, 1, goButton);


  addComponent(4, 1, 1, 8, infoTabs);

  setBorder(
         BorderFactory.createEmptyBorder(
                       2,2,2,2));

  // Every list listener writes to currentUnit, so selections only work once afterLoad has created
  // it.
  pilotSelector.list.addListSelectionListener   		(new PilotSelectionListener());
  mechSelector.list.addListSelectionListener           (new MechSelectionListener());
  rightSelector.list.addListSelectionListener 	        (new RightSelectionListener());
  backSelector.list.addListSelectionListener 	        (new BackSelectionListener());
  leftSelector.list.addListSelectionListener 	        (new LeftSelectionListener());

  platoonPanel.selectionModel.addListSelectionListener(new PlatoonSelectionListener());

  addButton.addActionListener 						(new AddActionListener());
	 deleteButton.addActionListener 					(new DeleteActionListener());
  goButton.addActionListener 						(new GoActionListener());

  confirmDialog.okButton.addActionListener 		(new ConfirmActionListener());
  confirmDialog.cancelButton.addActionListener (new CancelActionListener());
  // Closing the dialog window hides it just as Cancel does.
  confirmDialog.addWindowListener(new DialogCloseListener(this));


 }
 
 class PilotSelectionListener implements ListSelectionListener
 {
 public void valueChanged(ListSelectionEvent event)
        {
        // Only the final event of a selection change is handled. A negative index means the
        // selection was cleared, for example by the platoon listener, and leaves currentUnit as it
        // is.
        if (!event.getValueIsAdjusting()) {
          int index = pilotSelector.list.getSelectedIndex();
          if (index < 0)
                    return;

          // values maps the list row to the index in state.pilots.
          currentUnit.pilot= pilotSelector.values[index];
          preview.setAnimation(state.pilots[currentUnit.pilot].detail);
          preview.repaint();

          infoTabs.updateByUnit(state, currentUnit);

           }
        }
 }




 class MechSelectionListener implements ListSelectionListener
 {
 public void valueChanged(ListSelectionEvent event)
        {
        if (!event.getValueIsAdjusting())
                 {
          int index = mechSelector.list.getSelectedIndex();
          if (index < 0)
                    return;

          currentUnit.mech= mechSelector.values[index];
          // Armor comes from the mech type. Weapons belong to a mech, so all three slots below go
          // back to none with no rounds.
          currentUnit.armor   = state.mechTypes[currentUnit.mech].armor;
                      
          currentUnit.rightWeapon = -1;
          currentUnit.rightRounds 	   = 0;
          currentUnit.rightArmor 	= 0.0f;
          currentUnit.leftWeapon  = -1;
          currentUnit.leftRounds 		= 0;
          currentUnit.leftArmor 	= 0.0f;
          currentUnit.backWeapon  = -1;
          currentUnit.backRounds		= 0;

          // false makes the rebuilt direction lists select their "none" row.
          refreshDirectionLists(false);
          infoTabs.updateByUnit(state, currentUnit);


                       }
        }
}





class RightSelectionListener implements ListSelectionListener
 {
 public void valueChanged(ListSelectionEvent event)
        {
        if (!event.getValueIsAdjusting())
                 {
          int index = rightSelector.list.getSelectedIndex();
          if (index < 0)
                    return;

          currentUnit.rightWeapon= rightSelector.values[index];
          // -1 is the value of the "none" row, which carries no rounds or armor.
          if(currentUnit.rightWeapon == -1)
           {
           currentUnit.rightRounds     = 0;
           currentUnit.rightArmor    = 0.0f;
           }
          else
           {
           currentUnit.rightRounds 	= state.weapons[currentUnit.rightWeapon].rounds;
           currentUnit.rightArmor 	= state.weapons[currentUnit.rightWeapon].armor;
           }

            infoTabs.updateByUnit(state, currentUnit);

                       }
        }
}


class BackSelectionListener implements ListSelectionListener
 {
 public void valueChanged(ListSelectionEvent event)
        {
        if (!event.getValueIsAdjusting())
                 {
          int index = backSelector.list.getSelectedIndex();
          if (index < 0)
                    return;

          // The back slot keeps rounds only; no armor value is set for it.
          currentUnit.backWeapon= backSelector.values[index];
          if(currentUnit.backWeapon == -1)
           {
           currentUnit.backRounds  	= 0;
           }
          else
           {
           currentUnit.backRounds 	= state.weapons[currentUnit.backWeapon].rounds;
           }

            infoTabs.updateByUnit(state, currentUnit);

                       }
        }
}


class LeftSelectionListener implements ListSelectionListener
 {
 public void valueChanged(ListSelectionEvent event)
        {
        if (!event.getValueIsAdjusting())
                 {
          int index = leftSelector.list.getSelectedIndex();
          if (index < 0)
                    return;

          currentUnit.leftWeapon= leftSelector.values[index];
          if(currentUnit.leftWeapon == -1)
           {
           currentUnit.leftRounds  		= 0;
           currentUnit.leftArmor    	= 0.0f;
           }
          else
           {
           currentUnit.leftRounds 		= state.weapons[currentUnit.leftWeapon].rounds;
           currentUnit.leftArmor 	= state.weapons[currentUnit.leftWeapon].armor;
           }

            infoTabs.updateByUnit(state, currentUnit);

                       }
        }
}


class PlatoonSelectionListener implements ListSelectionListener
 {
 public void valueChanged(ListSelectionEvent event)
        {
        if (!event.getValueIsAdjusting())
                 {
          // With single selection, the maximum index is the selected row.
          int index = platoonPanel.selectionModel.getMaxSelectionIndex();
          if (index < 0)
                    return;

          // Rows past the last unit are empty padding rows and are ignored.
          if(index > (units.size() -1) )
            return;


          selectedUnit= (UnitState)units.get(index);

          // currentUnit receives a copy, so the stored unit changes only when Add is pressed.
          copyUnit(currentUnit, selectedUnit);

          selectedUnit   = null;
          preview.setAnimation(state.pilots[currentUnit.pilot].detail);
          // Clearing fires the pilot and mech listeners with index -1, which return early and
          // leave the copied pilot and mech in place.
          pilotSelector.list.clearSelection();
          mechSelector.list.clearSelection();
          // true leaves the direction lists unselected, so their listeners do not reset the copied
          // weapons to none.
          refreshDirectionLists(true);

          preview.repaint();
          infoTabs.updateByUnit(state, currentUnit);


                       }
        }
}



class AddActionListener implements ActionListener {

                public void actionPerformed(ActionEvent e)
{


 // Units are matched by pilot, so Add replaces the unit with the same pilot instead of adding a
 // second one. findCurrentUnitIndex leaves selectedUnit on the match, which the copy below relies
 // on.
 int unitIndex= findCurrentUnitIndex();

 // A match overwrites the stored unit and rewrites its row in place.
 if(unitIndex >= 0)
  {
  copyUnit(selectedUnit, currentUnit);
  String[] info= state.getUnitInfo(currentUnit);
  platoonPanel.table.setValueAt(info[0], unitIndex, 0);
  platoonPanel.table.setValueAt(info[1], unitIndex, 1);
  }
 else
  {

  selectedUnit= new UnitState();
  copyUnit(selectedUnit, currentUnit);

  units.add(selectedUnit);
  // The table grows only when units outnumber its rows. With the 32 starting rows, the 33rd unit
  // adds one row.
  while(platoonPanel.tableModel.getRowCount() < units.size())
   {
   platoonPanel.tableModel.addRow(new Object[2]);
   }


  String[] info= state.getUnitInfo(currentUnit);
  platoonPanel.table.setValueAt(info[0], units.size()-1, 0);
  platoonPanel.table.setValueAt(info[1], units.size()-1, 1);
  }

 // The scratch reference is released so later code does not write into a stored unit.
 selectedUnit= null;

} }


class DeleteActionListener implements ActionListener {

                public void actionPerformed(ActionEvent e)
{
 int index = platoonPanel.selectionModel.getMaxSelectionIndex();
 if (index < 0)
       return;

 if(index > (units.size() -1) )
   return;
   
 // After removing the row an empty one is appended, so the row count stays the same and rows stay
 // aligned with units by index.
 platoonPanel.table.clearSelection();
 platoonPanel.tableModel.removeRow(index);
 units.remove(index);
 platoonPanel.tableModel.addRow(new Object[2]);

} }



class GoActionListener implements ActionListener {

 public void actionPerformed(ActionEvent e)
  {

  if(units.size() < 1)
    {
    JOptionPane.showMessageDialog(MainFrame.frame, "myunits.size() < 1", "alert", JOptionPane.ERROR_MESSAGE);
    return;
    }

  // the placement area must hold every unit, otherwise the random placement never ends
  if(((state.landData[2] - state.landData[0] )+1)*
     ((state.landData[3] - state.landData[1] )+1) < units.size())
    {
    JOptionPane.showMessageDialog(MainFrame.frame, "(_dx * _dy) < myunits.size()", "alert", JOptionPane.ERROR_MESSAGE);
    return;
    }



    buttonLocation= goButton.getLocationOnScreen();
    confirmDialog.showAt(buttonLocation.x, buttonLocation.y);




} }

class ConfirmActionListener implements ActionListener {

 public void actionPerformed(ActionEvent e)
  {


   // music comes from the base class and is stopped before the battle starts.
   music.stopAll();

    int tileX, tileY;
  // Width and height of the inclusive rectangle. With {2,1,4,2}, _dx is 3 and _dy is 2, so tileX
  // falls in 2..4 and tileY in 1..2.
  int _dx= state.landData[2]-state.landData[0]+1;
  int _dy= state.landData[3]-state.landData[1]+1;
  // place each unit on a random free tile inside the bounds
  for(int i= 0; i< units.size(); i++)
   {
   // Draws again until the tile differs from those of units 0..i-1. Go's size check ensures a free
   // tile exists.
   do
    {
    tileX= state.landData[0]+ state.random.nextInt(_dx);
    tileY= state.landData[1]+ state.random.nextInt(_dy);
    }
    while(isOccupied(tileX, tileY, i));


    selectedUnit= (UnitState)units.get(i);
    selectedUnit.x = tileX;
    selectedUnit.y = tileY;
   }



   // Side 0 units come first in table order, then the reserved units in their loaded order.
   // unitIndex starts again at 0.
   state.units= new UnitState[units.size()+ reservedUnits.size()];
   int k= 0;
   state.unitIndex= 0;
   for(int i= 0; i< units.size(); i++)
   {
    state.units[k]= (UnitState)units.get(i);
    k++;
   }
   for(int i= 0; i< reservedUnits.size(); i++)
   {
    state.units[k]= (UnitState)reservedUnits.get(i);
    k++;
   }

   selectedUnit  = null;
   confirmDialog.hideDialog();


   if(arrow!= null)
   {

            // Clears the preview's thread reference before switching to the Tactics card.
            preview.thread= null;
            arrow.cards.show(arrow, "Tactics");
            arrow.tacticsScreen.activate();
   }


 }

}


static class DialogCloseListener extends WindowAdapter
  {
  private final UnitEditorPanel editor;
  DialogCloseListener(UnitEditorPanel _editor) { editor= _editor; }
  public void windowClosing(WindowEvent event)
   { editor.confirmDialog.hideDialog(); }
  }

class CancelActionListener implements ActionListener {

 public void actionPerformed(ActionEvent e)
  {
  confirmDialog.hideDialog();

 }

}






/**
 * Linear scan over x and y of the first placed units in the list, those already placed in
 * this round.
 */
boolean isOccupied(int x, int y, int placed)
{
 // With placed equal to 0 nothing is compared and the method returns false.
 for(int i= 0; i< placed; i++)
  {
  UnitState unit= (UnitState)units.get(i);
  if(unit.x == x && unit.y== y)
    return true;
  }
 return false;
}


/**
 * Returns the first index whose pilot equals currentUnit.pilot, or -1. selectedUnit is left on the
 * match, on the last unit when nothing matches, or unchanged when units is empty.
 */
int findCurrentUnitIndex()
{
 for(int i= 0; i< units.size(); i++)
  {
  selectedUnit= (UnitState)units.get(i);
  if(currentUnit.pilot== selectedUnit.pilot)
    return i;
  }
  return -1;

}

/**
 * Field-by-field copy; a field of UnitState not listed here is lost on Add and on platoon selection.
 */
void copyUnit(UnitState tar, UnitState src)
{
	// The target comes first and the source second.
	tar.pilot= src.pilot;
	tar.mech= src.mech;
	tar.x = src.x;
	tar.y = src.y;
	tar.armor  = src.armor;
	tar.count = src.count;
	tar.pilotIndex= src.pilotIndex;
	tar.rightWeapon= src.rightWeapon;
	tar.rightRounds   = src.rightRounds;
	tar.rightArmor = src.rightArmor;
	tar.leftWeapon= src.leftWeapon;
	tar.leftRounds = src.leftRounds;
	tar.leftArmor = src.leftArmor;
	tar.backWeapon= src.backWeapon;
	tar.backRounds= src.backRounds;
	tar.side   = src.side;
	tar.bestHitChance  = src.bestHitChance;
}

/**
 * Row 0 of each direction list is always "none" with value -1. Only index 0 weapons of the current
 * mech are listed; rear weapons go to the back list, all others to both right and left.
 */
void refreshDirectionLists(boolean isReset)
{
          // Clearing the selections fires the listeners with index -1, so they return before the
          // items vanish.
          backSelector.list.clearSelection();
          rightSelector.list.clearSelection();
          leftSelector.list.clearSelection();
          backSelector.clearItems();
          rightSelector.clearItems();
          leftSelector.clearItems();
          backSelector.addItem("none", -1);
          rightSelector.addItem("none", -1);
          leftSelector.addItem("none", -1);


		    // A weapon whose back flag is set appears only in the back list; any other weapon of
		    // the mech appears in both the right and left lists under the same index.
		    for(int i= 0; i< state.maxWeapons; i++)
		    {
          if(state.weapons[i] ==  null) continue;
          if(state.weapons[i].index!= 0) continue;

			    if(state.weapons[i].mech == currentUnit.mech)
				   {
              if(state.weapons[i].back)
                 backSelector.addItem(state.weapons[i].name, i);
              else
               {
                 rightSelector.addItem(state.weapons[i].name, i);
                 leftSelector.addItem(state.weapons[i].name, i);
				       }
            }
        }

  // Selecting row 0 fires the direction listeners, which set each slot to none.
  if(!isReset)
  {
  rightSelector.list.setSelectedIndex(0);
  backSelector.list.setSelectedIndex(0);
  leftSelector.list.setSelectedIndex(0);
  }

}

/**
 * Runs the editor standalone. afterLoad comes last because it fills widgets that createDefault
 * builds.
 */
static public void main(String[] _s)
 {
   UnitEditorPanel panel= new UnitEditorPanel();

   initLookAndFeel();
   panel.createDefault();
   frame.getContentPane().add(panel);
   showFrame();

   panel.afterLoad();

 }


public void afterLoad()
{

    // Reapplies the current state before the lists are read from it.
    setState(state);

	// A fresh side 0 unit with no weapons. Its pilot and mech are set by the selection listeners,
	// which the setSelectedIndex(0) calls below fire, so it must exist before those calls.
	currentUnit			= new UnitState();
	currentUnit.x 	 	= 0;
	currentUnit.y 	 	= 0;
	currentUnit.count		= 0;
	currentUnit.pilotIndex			  	= 0;
	currentUnit.rightWeapon				= -1;
	currentUnit.rightRounds 	 	= 0;
	currentUnit.rightArmor 		= 0.0f;
	currentUnit.leftWeapon 				= -1;
	currentUnit.leftRounds 				= 0;
	currentUnit.leftArmor 			= 0.0f;
	currentUnit.backWeapon  		= -1;
	currentUnit.backRounds		= 0;
	currentUnit.side		= 0;
	currentUnit.bestHitChance		= 0.0f;

	// Both vectors are replaced, so units from a previous load are dropped.
	units				= new Vector();
	reservedUnits 		= new Vector();


 frame.setTitle(state.mapName);


 pilotSelector.clearItems();
	for(int i= 0; i< state.maxPilots; i++)
	 {
          if(state.pilots[i] ==  null) continue;

	  {
		   // Only pilots with index 0 are offered; mech types likewise need layer 0.
		   if(state.pilots[i].index == 0)
    	    pilotSelector.addItem(state.pilots[i].name, i);
     }
	 }

 // Selects the first pilot and fires the pilot listener, which sets the preview.
 pilotSelector.list.setSelectedIndex(0);


 mechSelector.clearItems();
	for(int i= 0; i< state.maxMechTypes; i++)
	 {
          if(state.mechTypes[i] ==  null) continue;
	  if(state.mechTypes[i].layer == 0)
  		mechSelector.addItem(state.mechTypes[i].label, i);
	 }

 // Fires the mech listener, which sets armor, resets the weapons and rebuilds the direction lists.
 mechSelector.list.setSelectedIndex(0);






 // Rows left from a previous load are blanked but kept as padding.
 platoonPanel.clearRows();


 for(int i= 0; i< state.units.length; i++)
  {
   // Null entries are skipped.
   if(state.units[i] == null) continue;
   // Units of any other side go to reservedUnits and are not shown in the table.
   if(state.units[i].side != 0)
     {
     reservedUnits.add(state.units[i]);
     }
   else
    {
    units.add(state.units[i]);
    // Same row growth as Add: new rows are added only past the existing ones.
    while(platoonPanel.tableModel.getRowCount() < units.size())
     {
     platoonPanel.tableModel.addRow(new Object[2]);
     }
    String[] info= state.getUnitInfo(state.units[i]);
    platoonPanel.table.setValueAt(info[0], units.size()-1, 0);
    platoonPanel.table.setValueAt(info[1], units.size()-1, 1);
    }
  }

   
}




}
