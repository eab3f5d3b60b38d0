/*
 * Shows a centred message above two buttons with caller-supplied captions, placed on a grid
 * through the inherited addComponent helper.
 */
import java.awt.Frame;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

/**
 * Message and 2 button dialog definition
 */
public class MessageDialog extends GridDialog{
	
	JLabel messageLabel;
	JButton okButton, cancelButton;
	
	/**
	 * Constructor
	 */
	public MessageDialog (Frame owner, String title, String message, String okCommand, String cancelCommand) {
		super(owner, title);
		
		okButton = new JButton (okCommand);
		cancelButton = new JButton (cancelCommand);
		messageLabel = new JLabel (message, SwingConstants.CENTER);
		
		// Row 0 holds the message across both columns, row 1 is a 5-pixel gap and row 2 holds the
		// buttons; addComponent(1,2,1,1,cancelButton) puts cancel in column 1 of row 2.
		layout.columnWidths = new int[2];
		layout.rowHeights = new int[3];

		layout.rowHeights[0] = 50;
		layout.rowHeights[1] = 5;

		addComponent (0,0,2,1,messageLabel);
		addComponent (0,2,1,1,okButton);
		addComponent (1,2,1,1,cancelButton);
					
		pack();	
	}
	
	/**
	 * Change message
	 */
	void setMessage (String message) {
		messageLabel.setText(message);
		// Repacked so the dialog resizes to fit the new text.
		pack();
	}
	
}
