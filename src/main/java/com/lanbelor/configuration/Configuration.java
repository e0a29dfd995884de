/*
 * Wraps a parsed XML configuration document for one instance, together with the organisation and
 * user DNs it belongs to and the LDAP bookkeeping of the entry it came from. The text and stream
 * constructors parse their input and hand the Document to the Document constructor.
 * setModification copies the directory's operational attributes after a read, and toString turns
 * the document back into XML text through XmlSerializer. The updated flag is set by the merge in
 * ConfigurationUpdate, which builds a new Configuration with null organisation and user DNs.
 */
package com.lanbelor.configuration;

import com.lanbelor.xml.writer.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML configuration document of one instance (a module), with the LDAP entry it was read
 * from and that entry's modification state.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = -4367530127839386212L;

	private String instanceName;
	private String organisationDN;
	private String userDN;
	private Document document;
	/**
	 * The DN and the three modification values stay null until a caller sets them, so a freshly
	 * parsed configuration carries no directory state.
	 */
	private String dn = null;
	private String entryCSN = null;
	private String modifiersName = null;
	private String modifyTimestamp = null;
	private boolean updated = false;

	public Configuration(String instanceName, String organisationDN, String userDN, String xml) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
		// A default DocumentBuilderFactory is not namespace-aware, so elements are read by their
		// qualified names; malformed XML throws SAXException before any field is set.
		this(instanceName, organisationDN, userDN, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml))));
	}

	public Configuration(String instanceName, String organisationDN, String userDN, InputStream in) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
		this(instanceName, organisationDN, userDN, DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
	}

	public Configuration(String instanceName, String organisationDN, String userDN, Document document) throws ParserConfigurationException, FactoryConfigurationError {
		this.instanceName = instanceName;
		this.organisationDN = organisationDN;
		this.userDN = userDN;
		this.document = document;
	}

	public Document getDocument() {
		return document;
	}

	public String getInstanceName() {
		return instanceName;
	}

	public void setInstanceName(String instanceName) {
		this.instanceName = instanceName;
	}

	public String getDN() {
		return dn;
	}

	public void setDN(String dn) {
		this.dn = dn;
	}

	public void setEntryCSN(String entryCSN) {
		this.entryCSN = entryCSN;
	}

	public void setModifiersName(String modifiersName) {
		this.modifiersName = modifiersName;
	}

	public String getModifyTimestamp() {
		return modifyTimestamp;
	}

	public void setModifyTimestamp(String modifyTimestamp) {
		this.modifyTimestamp = modifyTimestamp;
	}

	/**
	 * Takes modifyTimestamp, modifiersName and entryCSN from the entry's attributes where present.
	 */
	public void setModification(Attributes attrs) throws NamingException {
		// Each value is copied only when the entry carries it, so an absent attribute leaves the
		// earlier value in place rather than clearing it.
		if (attrs.get("modifyTimestamp") != null)
			setModifyTimestamp(attrs.get("modifyTimestamp").get().toString());
		if (attrs.get("modifiersName") != null)
			setModifiersName(attrs.get("modifiersName").get().toString());
		if (attrs.get("entryCSN") != null)
			setEntryCSN(attrs.get("entryCSN").get().toString());
	}

	/**
	 * True when a merge added something to this configuration.
	 */
	public boolean isUpdated() {
		return updated;
	}

	public void setUpdated(boolean updated) {
		this.updated = updated;
	}

	/**
	 * The document as XML text.
	 */
	@Override
	public String toString() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			new XmlSerializer().serialize(document, out);
		} catch (IOException e) {
			// toString cannot declare checked exceptions, so the serializer's IOException is
			// rethrown unchecked.
			throw new UncheckedIOException(e);
		}
		// The serializer writes UTF-8, so the bytes are decoded as UTF-8 here; changing either
		// side alone would garble non-ASCII text.
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
