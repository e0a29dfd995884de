/*
 * Turns LDAP attribute values into Java types; its one method collects every value of a
 * multi-valued attribute as text.
 */
package com.lanbelor.ldap.objectclass;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads typed values out of LDAP entry attributes.
 */
public class LdapBaseObject {

	public MultiStringAttribute getMultiStringAttribute(Attributes attrs, String name) throws NamingException {
		List<String> values = new ArrayList<String>();
		// The attribute must be present in attrs, because get returns null for an absent one. Each
		// value is turned into text with toString, and the values keep the order the enumeration
		// yields them.
		NamingEnumeration<?> e = attrs.get(name).getAll();
		while (e.hasMore()) {
			values.add(e.next().toString());
		}
		return new MultiStringAttribute(values.toArray(new String[values.size()]));
	}

	/**
	 * All values of one multi-valued attribute.
	 */
	public static class MultiStringAttribute {

		private String[] values;

		public MultiStringAttribute(String[] values) {
			this.values = values;
		}

		public String[] getValues() {
			return values;
		}
	}
}
