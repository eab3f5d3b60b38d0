/*
 * Keeps var name and value pairs read from XML child nodes in a Hashtable that subclasses read.
 */
import java.util.Hashtable;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
* Xmlのvarタグから読み込んだ変数を保持する。
*/
public class VariableLoader extends XmlHelper{
	Hashtable variables;

	public VariableLoader(){
		variables = new Hashtable();
	}
	
	/**
	* 子のvarタグから変数を読み込む。
	*/
	void loadVariables(Node node){
		NodeList nl = node.getChildNodes();
		
		int len = nl.getLength();
		
		for(int i=0;i<len;i++){
			Node n = nl.item(i);
			
			// Only direct children named var are read; deeper ones are not.
			if(n.getNodeName().equals("var")){
				String name = null;
				NamedNodeMap nnm = n.getAttributes();
				
				name = getAttributeValue(nnm, "name");
				
				NodeList nlVar = n.getChildNodes();
				// The first child's text is stored first, and a value attribute then overwrites it
				// when both are present.
				if(nlVar.getLength()>0){
					String nodeValue = nlVar.item(0).getNodeValue();
					if(nodeValue!=null){
						variables.put(name, nodeValue);
					}
				}
				
				String attrValue = getAttributeValue(nnm,"value");
		
				if(attrValue!=null) variables.put(name, attrValue);
			}
		}
	}
}
