/*
 * Wraps an action name as a string XACML attribute under the standard action-id identifier.
 */
package com.lanbelor.authorization.xacml.creator;

import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;

public class ActionCreator implements Serializable {
	
    private static final long serialVersionUID = 8849745480536557469L;
    
	public Attribute createAction(String action) {
		try {
			URI actionId = new URI("urn:oasis:names:tc:xacml:1.0:action:action-id");
			return new Attribute(actionId, null, null, new StringAttribute(action));
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
    }
}
