/*
 * Builds a command dialog with three stacked buttons whose captions are read from the
 * configuration with English fallbacks, then sizes itself to fit.
 */
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.JButton;

/**
 * Command dialog definition for action selection
 */
public class ActionDialog extends BaseDialog{
	
	JButton moveButton, attackButton, endButton;
	
	/**
	 * Constructor
	 */
	public ActionDialog (Frame owner, ConfigReader config) {
		super(owner, config.getTacticsValue("mad", "Select Action"));
		
		moveButton = new JButton(config.getMadValue("move", "Move"));
		attackButton = new JButton(config.getMadValue("attack", "Attack"));
		endButton = new JButton(config.getMadValue("end", "End"));

		// One column of three rows, filled top to bottom in the order move, attack, end.
		contentPanel.setLayout (new GridLayout(3,1));
		contentPanel.add (moveButton);
		contentPanel.add (attackButton);
		contentPanel.add (endButton);

		pack();	
	}
	
	
}
