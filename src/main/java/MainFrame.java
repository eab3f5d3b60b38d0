/*
 * Sets up the application's single JFrame: initLookAndFeel runs first, choosing the cross-platform
 * look and creating a frame that exits the program on close, and showFrame later packs it, fixes
 * its size and centres it on screen.
 */
import java.awt.Dimension;
import java.awt.Toolkit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

/**
 * Basic application frame
 */
public class MainFrame extends GridPanel {

	static JFrame frame;

	/**
	 * initialization for Look and Feel and other characteristics of Java's GUI
	 */
	static void initLookAndFeel () {

		Environment.init();
		
		try {
		    UIManager.setLookAndFeel(UIManager.getCrossPlatformLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// On newer macOS the native window decorations are kept; elsewhere Swing draws frame and
		// dialog borders itself.
		if (Environment.isNewMacOs) {
			JFrame.setDefaultLookAndFeelDecorated(false);
			JDialog.setDefaultLookAndFeelDecorated(false);
		} else {
			JFrame.setDefaultLookAndFeelDecorated(true);
			JDialog.setDefaultLookAndFeelDecorated(true);
		}

		frame = new JFrame();
    	frame.setDefaultCloseOperation (JFrame.EXIT_ON_CLOSE);
	}
	
	/**
	 * Show main frame
	 */
	static void showFrame () {
		frame.pack();
		frame.setResizable(false);
		Toolkit kit = Toolkit.getDefaultToolkit();
		Dimension screen = kit.getScreenSize();			
		Dimension size = frame.getSize();
		int x = (screen.width - size.width)/2;
		int y = (screen.height - size.height)/2;
		// A zero or negative offset, from a window at least as wide or tall as the screen, leaves
		// the default location.
		if (x > 0 && y > 0) {
			frame.setLocation(x,y);
		}
		frame.show();
	}

}
