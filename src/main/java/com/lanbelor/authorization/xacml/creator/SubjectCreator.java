/*
 * Builds subject attributes for a user, a group and a role. Group and role are string values under
 * the short identifiers "group" and "role". A user is a string under "user", or an RFC 822 name
 * under the standard subject-id when it contains '@'. A null argument to any public method throws
 * AttributeValueException.
 */
package com.lanbelor.authorization.xacml.creator;

import com.lanbelor.authorization.exception.AttributeValueException;
import com.sun.xacml.attr.RFC822NameAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.net.URI;
import java.net.URISyntaxException;

public class SubjectCreator {
    public Attribute createUserSubject(
				String user_RFC822Name)
				throws AttributeValueException, URISyntaxException {
		if (user_RFC822Name == null) {
		    throw new AttributeValueException("User name cannot be null!");
		}
		// The only test is whether '@' appears anywhere in the value. A value without it is sent
		// to createNormalUser.
		if (user_RFC822Name.indexOf("@") == -1) {
			return createNormalUser(user_RFC822Name);
		}
		return createRFC822User(user_RFC822Name);
    }

    private Attribute createNormalUser(String user) throws URISyntaxException {
    	// "user" parses as a relative URI, so policies must match this exact short identifier
    	// rather than a URN.
    	URI subjectId = new URI("user");
    	StringAttribute value = new StringAttribute(user);
    	return new Attribute(subjectId, null, null, value);
    }
    
    private Attribute createRFC822User(String rfc822) throws URISyntaxException {
    	URI subjectId = new URI("urn:oasis:names:tc:xacml:1.0:subject:subject-id");
    	RFC822NameAttribute value = new RFC822NameAttribute(rfc822);
    	return new Attribute(subjectId, null, null, value);
    }
    
    public Attribute createUserGroupSubject(String user_group) 
					throws AttributeValueException, URISyntaxException {
		if (user_group == null) {
		    throw new AttributeValueException("User group cannot be null!");
		}
		URI groupId = new URI("group");
		StringAttribute stringAttribValue = new StringAttribute(user_group);
		return new Attribute(groupId, null, null, stringAttribValue);
    }

    public Attribute createUserRoleSubject(String user_role) 
					throws AttributeValueException, URISyntaxException {
		if (user_role == null) {
		    throw new AttributeValueException("User role cannot be null!");
		}
		URI roleId = new URI("role");
		StringAttribute stringAttribValue = new StringAttribute(user_role);
		return new Attribute(roleId, null, null, stringAttribValue);
    }
}
