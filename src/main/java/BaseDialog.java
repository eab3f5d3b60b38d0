/*
 * Provides the shared base for the game's dialogs: a modal JDialog holding one content panel that
 * subclasses fill, with hide and show requests run later on the Swing event thread. Closing from
 * the window frame does nothing, so dismissal is left to code calling hideDialog.
 */
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/**
 * Base dialog class
 */
public class BaseDialog extends JDialog{

	JPanel contentPanel = new JPanel();
	int x,y; 

	/**
	 * constructor
	 */
	public BaseDialog (Frame frame, String title) {
		super (frame,title,true);
			
		getContentPane().add (contentPanel);
		
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);

		/* 新しい Mac OS対策 */
		if (Environment.isNewMacOs) {
			addWindowListener(new WindowAdapter() {
				public void windowActivated (WindowEvent e) {
					contentPanel.repaint();
				}
			});
		}
		
	}

	/**
	 * dialog hide method
	 */
	public void hideDialog () {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				hide();
			}
		});
	}
	
    /**
     * The position is stored in fields for the deferred task to read, and pack runs before
     * setLocation so the final size is known when the dialog is placed.
     */
    public void showAt (int xx, int yy) {
        x = xx;
        y = yy;
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
            	pack();
            	setLocation(x,y);
                show();
            }
        });
    }
	
}
