import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.StringReader;

import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

// A <script> in a scenario reads a scenario variable, sets one, and produces through `document`
// the element that the player then plays.
public class ScriptsTest {

	static Node script(String xml) throws Exception {
		return Environment.docBuilder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
	}

	@Test
	public void schemeScriptReadsAndSetsVariablesAndMakesTheDocument() throws Exception {
		ScenarioCursor cursor = new ScenarioCursor(null);
		cursor.variables.put("hp", "10");
		Node node = script("<script><![CDATA[\n"
				+ "; the player's hit points drop by 3\n"
				+ "(set! document (string-append \"<text who=\\\"me\\\">\" hp \"</text>\"))\n"
				+ "(set! hp (number->string (- (string->number hp) 3)))\n"
				+ "(define fresh 'new)\n"
				+ "]]></script>");

		Element text = (Element) cursor.resolveScript(node);

		assertEquals("text", text.getTagName());
		assertEquals("me", text.getAttribute("who"));
		assertEquals("10", text.getTextContent());
		assertEquals("7", cursor.variables.get("hp"));
		// Only names that existed before the script are read back; document never stays.
		assertFalse(cursor.variables.containsKey("fresh"));
		assertFalse(cursor.variables.containsKey("document"));
	}

	@Test
	public void ecmaScriptReadsAndSetsVariablesAndMakesTheDocument() throws Exception {
		ScenarioCursor cursor = new ScenarioCursor(null);
		cursor.variables.put("hp", "10");
		Node node = script("<script language=\"ECMAScript\"><![CDATA[\n"
				+ "document.write('<text>' + hp + '</text>');\n"
				+ "hp = String(Number(hp) - 3);\n"
				+ "var fresh = 'new';\n"
				+ "]]></script>");

		Element text = (Element) cursor.resolveScript(node);

		assertEquals("text", text.getTagName());
		assertEquals("10", text.getTextContent());
		assertEquals("7", cursor.variables.get("hp"));
		assertFalse(cursor.variables.containsKey("fresh"));
		assertFalse(cursor.variables.containsKey("document"));
	}

	// Numbers come from the string variables; let, lambda and if compute with them; a decimal
	// result prints plainly; a value holding " and \ survives defineAll and comes back escaped.
	@Test
	public void schemeComputesWithLetLambdaAndIf() throws Exception {
		ScenarioCursor cursor = new ScenarioCursor(null);
		cursor.variables.put("hp", "5");
		cursor.variables.put("line", "say \"hi\" \\o/");
		Node node = script("<script><![CDATA[\n"
				+ "(define half (lambda (n) (/ n 2)))\n"
				+ "(let ((n (string->number hp)))\n"
				+ "  (set! hp (number->string (half n)))\n"
				+ "  (set! document (if (< n 10) \"<low/>\" \"<high/>\")))\n"
				+ "]]></script>");

		Element root = (Element) cursor.resolveScript(node);

		assertEquals("low", root.getTagName());
		assertEquals("2.5", cursor.variables.get("hp"));
		assertEquals("say &quot;hi&quot; \\o/", cursor.variables.get("line"));
	}

	// Each CDATA section makes its own document, and the last one is played.
	@Test
	public void aScriptOfTwoSectionsPlaysTheLastSectionsDocument() throws Exception {
		ScenarioCursor cursor = new ScenarioCursor(null);
		Node scheme = script("<script><![CDATA[(set! document \"<first/>\")]]>"
				+ "<![CDATA[(set! document \"<second/>\")]]></script>");
		Node ecma = script("<script language=\"ECMAScript\"><![CDATA[document.write('<first/>');]]>"
				+ "<![CDATA[document.write('<second/>');]]></script>");

		assertEquals("second", cursor.resolveScript(scheme).getNodeName());
		assertEquals("second", cursor.resolveScript(ecma).getNodeName());
	}
}
