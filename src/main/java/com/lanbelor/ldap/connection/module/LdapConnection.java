package com.lanbelor.ldap.connection.module;

import java.io.Serializable;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

/**
 * The address and credentials of one LDAP directory, and the base DN the library works below.
 */
public class LdapConnection implements Serializable {

	private static final long serialVersionUID = -6530611733185658244L;

	private String url;
	private String baseDN;
	private String actualBaseDN;
	private String bindDN;
	private String password;

	public LdapConnection(String url, String baseDN, String bindDN, String password) {
		this.url = url;
		this.baseDN = baseDN;
		this.actualBaseDN = baseDN;
		this.bindDN = bindDN;
		this.password = password;
	}

	/**
	 * Opens a JNDI context, bound by the bind DN and password, or anonymous without a bind DN.
	 * The policy template and XACML policy attributes are read as byte[].
	 */
	public LdapContext connect(Control[] controls) throws NamingException {
		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, url);
		// These two attributes come back as byte[] instead of String; the names are
		// space-separated.
		env.put("java.naming.ldap.attributes.binary", "tianiPolicyTemplate tianiXacmlPolicy");
		// Anonymous when the bind DN is null or empty; the password is then not sent.
		if (bindDN == null || bindDN.length() == 0) {
			env.put(Context.SECURITY_AUTHENTICATION, "none");
		} else {
			env.put(Context.SECURITY_AUTHENTICATION, "simple");
			env.put(Context.SECURITY_PRINCIPAL, bindDN);
			env.put(Context.SECURITY_CREDENTIALS, password);
		}
		// Each call opens a new context that the caller must close.
		return new InitialLdapContext(env, controls);
	}

	/**
	 * A connection to the same directory with the same credentials and base DN.
	 */
	public LdapConnection copy() {
		// The copy's actualBaseDN starts at baseDN again; a changed actual base is not carried
		// over.
		return new LdapConnection(url, baseDN, bindDN, password);
	}

	public String getBaseDN() {
		return baseDN;
	}

	public String getActualBaseDN() {
		return actualBaseDN;
	}

	public void setActualBaseDN(String actualBaseDN) {
		this.actualBaseDN = actualBaseDN;
	}
}
