import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

/**
 * What the game reads from its surroundings: the game folder it was started in, the XML parser,
 * and which Mac OS it runs on.
 */
public class Environment {

	/**
	 * The working folder as a file URL ending in "/"; ./data/... paths are read from it.
	 */
	static URL baseUrl;
	static DocumentBuilder docBuilder;
	static boolean isNewMacOs;
	static boolean isOldMacOs;

	static {
		try {
			baseUrl = new File(".").getCanonicalFile().toURI().toURL();
			docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the OS flags: "Mac OS X" (later releases) is new, the classic "Mac OS" is old.
	 */
	static void init() {
		String name = System.getProperty("os.name", "");
		isNewMacOs = name.startsWith("Mac OS X");
		isOldMacOs = name.startsWith("Mac OS") && !isNewMacOs;
	}
}
