/*
 * Serializes a DOM Document to a stream through an identity transformer, with the output encoding
 * set to UTF-8.
 */
package com.lanbelor.xml.writer;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Writes a DOM document as UTF-8 XML.
 */
public class XmlSerializer {

	public void serialize(Document document, OutputStream out) throws IOException {
		try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(document), new StreamResult(out));
		} catch (TransformerException e) {
			// TransformerException is wrapped as IOException so callers handle a single checked
			// type; Configuration.toString rewraps it as unchecked.
			throw new IOException(e);
		}
	}
}
