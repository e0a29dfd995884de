/*
 * Runs searches, adds, modifications and deletions against one LdapConnection. Callers open a
 * context with openConnection and pass it to each method, so closing that context stays with them.
 * Searches collect their results into a Hashtable keyed by DN, and both the subtree delete and the
 * read-back after a modification reuse the same search and attribute list. The no-argument
 * constructor takes the JVM-wide connection from LdapConnectionClient, which reads ldap.properties
 * on first use.
 */
package com.lanbelor.ldap.action;

import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

/**
 * Basic LDAP operations on the directory of one connection. Every search returns a Hashtable
 * from each found entry's full DN to its attributes.
 */
public class LdapActionHandler implements Serializable {

	private static final long serialVersionUID = 2867437516950317335L;

	/**
	 * All user attributes and the operational ones the concurrency check reads.
	 */
	private static final String[] ENTRY_ATTRIBUTES = { "*", "modifyTimestamp", "modifiersName", "entryCSN" };

	private LdapConnection connection;

	public LdapActionHandler() {
		this(LdapConnectionClient.getInstance().getLdapConnection());
	}

	public LdapActionHandler(LdapConnection connection) {
		this.connection = connection;
	}

	public LdapConnection getLdapConnection() {
		return connection;
	}

	protected LdapContext openConnection() throws NamingException {
		// Passing null opens the context without request controls.
		return connection.connect(null);
	}

	protected String getBaseDN() {
		return connection.getBaseDN();
	}

	protected String getOrganizationRoot() {
		// This value starts equal to the base DN but can be moved with
		// LdapConnection.setActualBaseDN, so the two may differ.
		return connection.getActualBaseDN();
	}

	public Hashtable<String, Attributes> getLdapEntries(LdapContext ctx, String filter) throws NamingException {
		return getLdapEntries(ctx, getBaseDN(), filter);
	}

	public Hashtable<String, Attributes> getLdapEntries(LdapContext ctx, String base, String filter) throws NamingException {
		return getLdapEntries(ctx, base, filter, SearchControls.SUBTREE_SCOPE, null);
	}

	public Hashtable<String, Attributes> getLdapEntries(LdapContext ctx, String base, String filter, int scope,
			String[] attributes) throws NamingException {
		SearchControls controls = new SearchControls();
		controls.setSearchScope(scope);
		// A null attribute list means ENTRY_ATTRIBUTES, while an empty array asks for no
		// attributes and returns only the names.
		controls.setReturningAttributes(attributes == null ? ENTRY_ATTRIBUTES : attributes);
		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		NamingEnumeration<SearchResult> results = ctx.search(base, filter, controls);
		while (results.hasMore()) {
			SearchResult result = results.next();
			entries.put(result.getNameInNamespace(), result.getAttributes());
		}
		return entries;
	}

	protected void addLdapEntry(LdapContext ctx, String dn, Attributes attributes) throws NamingException {
		ctx.createSubcontext(dn, attributes).close();
	}

	/**
	 * Applies the modification and returns the entry as read back, operational attributes
	 * included.
	 */
	protected Attributes modifyLdapEntry(LdapContext ctx, String dn, ModificationItem[] mods) throws NamingException {
		ctx.modifyAttributes(dn, mods);
		// Reading back right after the write gives the caller the entry's new modifyTimestamp and
		// entryCSN for its next concurrency check.
		return ctx.getAttributes(dn, ENTRY_ATTRIBUTES);
	}

	protected boolean removeLdapEntry(LdapContext ctx, String dn) throws NamingException {
		ctx.destroySubcontext(dn);
		// Always returns true; a failed delete surfaces as a NamingException instead.
		return true;
	}

	protected void removeLdapEntryAndSubtree(LdapContext ctx, String dn) throws NamingException {
		// Children are removed depth first, before the entry itself, because an LDAP server
		// refuses to delete an entry that still has children; the empty attribute array fetches
		// only DNs.
		for (String child : getLdapEntries(ctx, dn, "(objectclass=*)", SearchControls.ONELEVEL_SCOPE, new String[0]).keySet()) {
			removeLdapEntryAndSubtree(ctx, child);
		}
		ctx.destroySubcontext(dn);
	}

	/**
	 * Whether the directory's schema defines the object class, in any case of letters.
	 */
	protected boolean fetchObjectClass(LdapContext ctx, String name) throws NamingException {
		DirContext schema = ctx.getSchema("");
		try {
			schema.getAttributes("ClassDefinition/" + name);
			return true;
		} catch (NameNotFoundException e) {
			return false;
		} finally {
			// The schema context is closed on both the found and the not-found path.
			schema.close();
		}
	}
}
