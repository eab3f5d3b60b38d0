/*
 * Loads the var children of a history node into the inherited table when constructed, and writes
 * them back as a history element.
 */
import java.util.Enumeration;

import org.w3c.dom.Node;

/**
* historyタグの変数を読み込み，Xmlの文字列に書き戻す。
*/
public class HistoryWriter extends VariableLoader{

	public HistoryWriter(Node node){
		super();
		
		loadVariables(node);
	}
	
	/**
	* 変数をXmlの文字列に変換する。
	*/
	String toXml(){
		StringBuffer buf = new StringBuffer();
		
		buf.append("<history>\n");
		
		Enumeration enu = variables.keys();
		
		while(enu.hasMoreElements()){
			String name = (String)enu.nextElement();
			
			buf.append("  <var name=\"");
			buf.append(name);
			buf.append("\" ");
			
			String value = (String)variables.get(name);

			// Values holding a newline or markup characters become element text passed through
			// HtmlEscaper. Other values become a value attribute. Names are written unescaped, in
			// Hashtable enumeration order, not document order.
			if(value.indexOf("\n")>=0 || value.indexOf("<")>=0 || value.indexOf(">")>=0 || value.indexOf("\"")>=0 || value.indexOf("&")>=0){
				buf.append(">");
				
				buf.append(HtmlEscaper.escapeHtml(value));
				
				buf.append("</var>\n");
			}
			else{
				buf.append("value=\"");
				
				buf.append(value);
				
				buf.append("\" />\n");
			}
		}
		
		buf.append("</history>\n");
		
		return buf.toString();
	}
}
