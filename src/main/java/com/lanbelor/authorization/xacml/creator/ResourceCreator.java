package com.lanbelor.authorization.xacml.creator;

import com.sun.xacml.attr.AnyURIAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

/**
 * Builds the standard XACML resource-id attribute with an anyURI value.
 */
public class ResourceCreator implements Serializable {

    private static final long serialVersionUID = -1560468711683547395L;

	/**
	 * Returns null when the text is no URI, so evaluate denies.
	 */
	public Attribute createAnyURIResource(String resource) {
		// A null resource yields null without parsing.
		if (resource == null)
			return null;
		try {
			URI resourceId = new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id");
			// The text must parse as a URI: "patient-record" passes as a relative one, while text
			// with a space does not.
			return new Attribute(resourceId, null, null, new AnyURIAttribute(new URI(resource)));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
    }
}
