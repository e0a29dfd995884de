package com.lanbelor.configuration.update;

import com.lanbelor.configuration.Configuration;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Merges newer default configurations into stored ones, matching elements by their uid
 * attribute.
 */
public class ConfigurationUpdate {

	/**
	 * Returns the stored document plus every element of the defaults whose uid the stored one
	 * lacks, placed under the stored element with its parent's uid. Stored values are kept.
	 */
	public Configuration update(Configuration stored, Configuration defaults) throws ParserConfigurationException {
		// A deep clone, so the stored configuration's document is never changed.
		Document document = (Document) stored.getDocument().cloneNode(true);
		Map<String, Element> elements = indexByUid(document.getDocumentElement(), new HashMap<String, Element>());
		Element defaultRoot = defaults.getDocument().getDocumentElement();
		boolean added = false;

		// Document order puts parents before children; once a parent is copied with its subtree,
		// its descendants are indexed and skipped.
		NodeList list = defaultRoot.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			String uid = element.getAttribute("uid");
			// A missing uid reads as "", so such elements are only copied inside an added parent.
			if (uid.length() == 0 || elements.containsKey(uid))
				continue;
			Element parent = (Element) element.getParentNode();
			// A default's parent must be the root or a stored or already added element; otherwise
			// the element is skipped.
			Element target = parent == defaultRoot ? document.getDocumentElement() : elements.get(parent.getAttribute("uid"));
			if (target == null)
				continue;
			Element copy = (Element) document.importNode(element, true);
			target.appendChild(copy);
			indexByUid(copy, elements);
			added = true;
		}

		Configuration result = new Configuration(stored.getInstanceName(), null, null, document);
		result.setUpdated(added);
		return result;
	}

	private Map<String, Element> indexByUid(Element root, Map<String, Element> elements) {
		if (root.hasAttribute("uid"))
			elements.put(root.getAttribute("uid"), root);
		NodeList list = root.getElementsByTagName("*");
		for (int i = 0; i < list.getLength(); i++) {
			Element element = (Element) list.item(i);
			if (element.hasAttribute("uid"))
				elements.put(element.getAttribute("uid"), element);
		}
		return elements;
	}
}
