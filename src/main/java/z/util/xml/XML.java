/*
 * Parses XML into DOM documents from a class-path resource, a file, or a stream.
 */
package z.util.xml;

import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public final class XML {

	private XML() {
	}

	/**
	 * src names a class-path resource, else a file.
	 */
	public static Document getDocument(String src) throws Exception {
		InputStream in = XML.class.getClassLoader().getResourceAsStream(src);
		// A name that matches no resource is opened as a file path, so a name found in neither
		// place throws FileNotFoundException.
		if (in == null) in = new FileInputStream(src);
		try {
			return getDocument(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Non-validating, and no external DTD is loaded.
	 */
	public static Document getDocument(InputStream in) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setValidating(false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The DOCTYPE name is still recorded for Meta to compare, but the external DTD itself is
		// never fetched.
		return factory.newDocumentBuilder().parse(in);
	}
}
