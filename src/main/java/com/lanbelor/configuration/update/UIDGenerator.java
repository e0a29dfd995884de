package com.lanbelor.configuration.update;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Gives the elements of a configuration document the unique uid attributes that
 * ConfigurationUpdate matches them by.
 */
public class UIDGenerator {

	private Document document;

	public UIDGenerator(InputStream in) throws ParserConfigurationException, FactoryConfigurationError, SAXException, IOException {
		this.document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
	}

	/**
	 * Gives every element below the root a new uid; with onlyMissing, only those without one.
	 */
	public void generateUIDs(boolean onlyMissing) {
		// Only descendants are listed, so the root never gets a uid; ConfigurationUpdate pairs the
		// roots without one.
		NodeList list = document.getDocumentElement().getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			// Without onlyMissing every existing uid is replaced, so no element would match a
			// configuration stored with the old uids.
			if (!onlyMissing || !element.hasAttribute("uid"))
				element.setAttribute("uid", UUID.randomUUID().toString());
		}
	}

	public void writeXML(OutputStream out) throws IOException {
		new XmlSerializer().serialize(document, out);
	}
}
