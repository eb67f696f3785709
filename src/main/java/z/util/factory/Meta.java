/*
 * Reads an XML settings document into a map from property name to typed value. A wrong doctype, a
 * wrong root, an element other than property, or a repeated name each throws its own exception,
 * and the read stops there. Callers such as ConnectionFactory and Pool then look values up by key.
 */
package z.util.factory;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import z.util.xml.exception.DocTypeMismatchedException;
import z.util.xml.exception.DuplicatedTagException;
import z.util.xml.exception.TagMissedException;
import z.util.xml.exception.UnknownTagException;

/**
 * Settings read from an XML document of the form
 * <pre>
 * &lt;!DOCTYPE docType&gt;
 * &lt;rootTag&gt;
 * 	&lt;property name="key" type="int|long|class"&gt;value&lt;/property&gt;
 * &lt;/rootTag&gt;
 * </pre>
 * A property without type holds a String.
 */
public class Meta extends HashMap<String, Object> {

	public static final String PROPERTY = "property";

	public Object getValue(String key) {
		return get(key);
	}

	public Object getValueNoNull(String key) {
		Object value = get(key);
		if (value == null) throw new TagMissedException(key);
		return value;
	}

	public Object getValueOrDefault(String key, Object def) {
		return getOrDefault(key, def);
	}

	private static Object typed(String type, String text) throws ClassNotFoundException {
		// A missing type attribute falls to default and the text stays a String. For example, type
		// int with text 6379 gives Integer 6379, while text that does not parse throws
		// NumberFormatException.
		switch (type) {
			case "int": return Integer.valueOf(text);
			case "long": return Long.valueOf(text);
			case "class": return Class.forName(text);
			default: return text;
		}
	}

	public static Meta valueOf(Document doc, String docType, String rootTag) throws Exception {
		DocumentType dt = doc.getDoctype();
		String name = dt == null ? null : dt.getName();
		// A document with no DOCTYPE gives a null name, which never equals docType, so it fails
		// the same way as a wrong doctype.
		if (!docType.equals(name)) throw new DocTypeMismatchedException(name);

		Element root = doc.getDocumentElement();
		if (!rootTag.equals(root.getTagName())) throw new TagMissedException(rootTag);

		Meta meta = new Meta();
		NodeList nodes = root.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			// Whitespace text and comments between properties are skipped; only element children
			// are checked.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			Element property = (Element) node;
			if (!PROPERTY.equals(property.getTagName())) throw new UnknownTagException(property.getTagName());
			String key = property.getAttribute("name");
			// The first value for a name is never overwritten: a second property with that name
			// aborts the whole read.
			if (meta.containsKey(key)) throw new DuplicatedTagException(key);
			meta.put(key, typed(property.getAttribute("type"), property.getTextContent().trim()));
		}
		return meta;
	}
}
