/*
 * Base for classes that handle XML. Each instance takes a base URL and a DocumentBuilder from
 * Environment when it is created. It offers lookups of the first child with a given name and of
 * attribute values, and both return null for null input. It loads documents from URLs and writes a
 * DOM node out as Shift_JIS text through a default Transformer. Errors are printed and turned into
 * null results, so callers must check loaded documents for null.
 */
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
* Xmlを処理するクラスの基本。
*/
public class XmlHelper {
	/**
	 * The field initialiser copies the reference when the instance is built, so later changes to
	 * Environment.baseUrl do not reach existing instances.
	 */
	URL baseUrl = Environment.baseUrl;
	DocumentBuilder builder = Environment.docBuilder;
	
	static String noValue = "no";
	static String falseValue = "false";
	static String offValue = "off";
	
	/**
	* NodeListから指定名のNodeを検索。
	*/
	Node findChild(NodeList nl, String name){
		if(nl!=null){
			int len = nl.getLength();
			
			for(int i=0;i<len;i++){
				Node n = nl.item(i);
				
				// Returns the first match only. Names are compared exactly, so text nodes, named
				// "#text", never match element names.
				if(n.getNodeName().equals(name)){
					return n;
				}
			}
		}
		
		return null;
	}

	/**
	* Nodeから子Nodeを検索。
	*/
	Node findChildNode(Node node, String name){
		if(node!=null){
			return findChild(node.getChildNodes(), name);
		}
		
		return null;
	}
	
	/**
	* Nodeから属性値を取得。
	*/
	String getAttributeValue(NamedNodeMap nnm, String name){
		// A null map, as DOM returns for nodes that are not elements, and a missing attribute both
		// give null.
		if(nnm!=null){
			Node nnNode = nnm.getNamedItem(name);
			if(nnNode!=null){
				return nnNode.getNodeValue();
			}
		}
		
		return null;
	}

	/**
	* Xmlを読み込む。
	*/
	Document loadDocument(String xmlName){
		Document doc=null;
		
		try{
			// The name is resolved against baseUrl. For example, base "file:/game/" with "map.xml"
			// gives "file:/game/map.xml".
			doc = loadDocumentFrom(new URL(baseUrl, xmlName));
		}
		catch(MalformedURLException e){
			e.printStackTrace();
		}
		
		return doc;
	}
	
	Document loadDocumentFrom(URL url){
		Document doc=null;
	
		// try-with-resources closes the stream after parsing, even when parsing fails.
		try(InputStream is = url.openStream()){
			doc = builder.parse(is);
		}
		catch(IOException e){
			e.printStackTrace();
		}
		catch(SAXException e){
			e.printStackTrace();
		}
		catch(IllegalArgumentException e){
			// All three caught cases leave doc null.
			e.printStackTrace();
		}
		
		return doc;
	}

	/**
	* Xmlを書き出し。
	*/
	void saveDocument(Node node, String path){
		// FileOutputStream creates or truncates the file at path before writing, and closes it
		// afterwards.
		try(FileOutputStream os = new FileOutputStream(path)){
			writeDocument(node, os);
		}
		catch(IOException e){
			e.printStackTrace();
		}
	}
	
	void writeDocument(Node node, OutputStream os){
	    DOMSource source = new DOMSource(node);
	    StreamResult result = null;
	    
	    try{
	    	// The writer encodes the output characters as Shift_JIS.
	    	result = new StreamResult(new OutputStreamWriter(os, "Shift_JIS"));
	    }
	    catch(UnsupportedEncodingException e){
	    	e.printStackTrace();
	    }
		
		TransformerFactory tf = null;
		Transformer transformer = null;
		
		try{
			tf = TransformerFactory.newInstance();
		}
		catch(TransformerFactoryConfigurationError e){
			e.printStackTrace();
		}

		try{
			// newTransformer with no stylesheet gives the identity transform, which copies the
			// node tree to the result unchanged.
			transformer = tf.newTransformer();
		}
		catch(TransformerConfigurationException e){
			e.printStackTrace();
		}
		   
		try{
			transformer.transform(source, result);			
		}
		catch(TransformerException e){
			e.printStackTrace();
		}
	}
}
