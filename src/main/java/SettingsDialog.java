/*
 * Builds a settings dialog with two on/off choices and two buttons. Each label and button comes
 * from the configuration when it supplies one, otherwise a default English component is made;
 * buildLayout then places them on the grid.
 */
import java.awt.Frame;
import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

/**
 * Command dialog definition for settings
 */
public class SettingsDialog extends GridDialog{
	
	JLabel textWaitLabel = null;
	JComboBox textWaitBox;
	JLabel transitionLabel = null;
	JComboBox transitionBox;
	/**
	 * Both combo boxes share this array, so index 0 is on and index 1 is off.
	 */
	String[] choices = { "on", "off" };
	JButton logButton = null;
	JButton closeButton = null;
	
	/**
	 * Constructor
	 */
	public SettingsDialog (Frame owner, ConfigReader config) {
		super(owner, config.getConfigName());

		if ((textWaitLabel = config.createLabel("textwait")) == null) {
			textWaitLabel = new JLabel ("Text Wait");
		}
		textWaitBox = new JComboBox(choices);
		if ((transitionLabel = config.createLabel("transiton")) == null) {
			transitionLabel = new JLabel ("Transition");
		}
		transitionBox = new JComboBox(choices);
		if ((logButton = config.createConfigButton("log")) == null) {
			logButton = new JButton ("Log");
		}
		if ((closeButton = config.createConfigButton("close")) == null) {
			closeButton = new JButton ("Close");
		}

		buildLayout();
	}

	/**
	 * fill layout
	 */
	void buildLayout () {

		constraints.fill = GridBagConstraints.BOTH;
		// Three columns with a 5-pixel gap in column 1 and eight rows whose even rows are 1-pixel
		// spacers; labels sit in column 0 and boxes in column 2 on rows 1 and 3, and the buttons
		// span all three columns on rows 5 and 7.
		layout.columnWidths = new int[3];
		layout.rowHeights = new int[8];

		layout.columnWidths[1] = 5;
		layout.rowHeights[0] = 1;
		layout.rowHeights[2] = 1;
		layout.rowHeights[4] = 1;
		layout.rowHeights[6] = 1;
		
		addComponent (0,1,1,1,textWaitLabel);
		addComponent (2,1,1,1,textWaitBox);
		addComponent (0,3,1,1,transitionLabel);
		addComponent (2,3,1,1,transitionBox);		
		addComponent (0,5,3,1,logButton);
		addComponent (0,7,3,1,closeButton);	

		pack();
	}

}
