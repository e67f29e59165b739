/*
 * Stand-in (not the real product): a request's XML read into its fields.
 */
package standin;

import java.io.ByteArrayInputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Req {
	public final String xml;
	public final Map<String, String> fields = new LinkedHashMap<String, String>();

	public Req(String xml) {
		this.xml = xml;
		if (xml == null || xml.indexOf('<') < 0) {
			return;
		}
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes("utf-8"))).getDocumentElement();
			NodeList list = root.getChildNodes();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE) {
					fields.put(n.getNodeName(), n.getTextContent());
				}
			}
		} catch (Exception e) {
			// not XML: fields stay empty
		}
	}

	public String get(String name) {
		return fields.get(name);
	}
}
