/*
 * Reads and writes role access policy templates, and lists modules and roles, kept in an LDAP
 * directory, passing the directory work to an LdapPolicyClient. Each listing method opens its own
 * LdapContext, runs one or more searches and closes the context in a finally block before turning
 * the entries into names. A template lookup first loads the module's default template, from the
 * classpath or from a thirdparty folder under the configuration directory. It then merges that
 * default into the role's stored template through ConfigurationUpdate, and writes the result to
 * LDAP when no stored template exists or the merge changed something.
 */
package com.lanbelor.authorization.client;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.configuration.Configuration;
import com.lanbelor.configuration.update.ConfigurationUpdate;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

public class PolicyClient {

	private LdapPolicyClient ldap_client;
	/**
	 * Merges a role's stored template with the default one; the returned Configuration reports
	 * whether anything changed.
	 */
	private ConfigurationUpdate merge;

	public PolicyClient(){
		this.ldap_client = new LdapPolicyClient();
		this.merge=new ConfigurationUpdate();
	}
	
	public PolicyClient(LdapConnection connection){
		this.ldap_client = new LdapPolicyClient(connection);
		this.merge=new ConfigurationUpdate();
	}

	public String [] getPolicyModuleList() throws NamingException, IOException {
		
		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		
		LdapContext dctx = null;
		
		try {
			dctx = this.ldap_client.getLdapConnection().connect(null);
			String authorization_root_dn = this.ldap_client.getAuthorizationRolesRootDN(dctx);
			if(authorization_root_dn == null){
				return new String [0];
			}
			// The roles root DN is not the module search base itself: the entry named
			// ou=authorization roles is found first. The first DN returned is then searched one
			// level deep, so only its direct organizationalUnit children count as modules.
			Hashtable<String, Attributes> entry = this.ldap_client.getLdapEntries(dctx, authorization_root_dn, "(ou=authorization roles)");
			if(entry == null || entry.size() == 0){
				return new String [0];
			}
			entries = this.ldap_client.getLdapEntries(dctx, entry.keys().nextElement(), "(objectclass=organizationalUnit)", SearchControls.ONELEVEL_SCOPE, null);
			
		}finally{
			if(dctx != null){
				dctx.close();
			}
		}
		
		// Built after the context is closed, from attributes already read. Hashtable key order is
		// unspecified, so module names come back in no defined order.
		String [] applications = new String [entries.size()];
		int counter = 0;

		Enumeration<?> e = entries.keys();
		while(e.hasMoreElements()){
			String dn = (String) e.nextElement();
			Attributes attrs = entries.get(dn);
			applications[counter++] = (String) attrs.get("ou").get();
		}
		return applications;
	}
	
	public String [] getModuleRoleList(String module) throws NamingException, IOException {
		
		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		
		LdapContext dctx = null;
		
		try {
			dctx = this.ldap_client.getLdapConnection().connect(null);
			// For module Sales and roles root ou=x the base is ou=Sales,ou=x. Each
			// tianiAuthorization entry under it gives its cn as a role name.
			entries = this.ldap_client.getLdapEntries(dctx, "ou=" + module + "," + this.ldap_client.getAuthorizationRolesRootDN(dctx), "(objectclass=tianiAuthorization)");
		}finally{
			if(dctx != null){
				dctx.close();
			}
		}
		
		String [] roles = new String [entries.size()];
		int counter = 0;

		Enumeration<?> e = entries.keys();
		while(e.hasMoreElements()){
			String dn = (String) e.nextElement();
			Attributes attrs = entries.get(dn);
			roles[counter++] = (String) attrs.get("cn").get();
		}
		return roles;
	}
	
	public List<String> getRoleList(String organization, String module) throws NamingException, IOException {
		List<String> roles = new ArrayList<String>();
		Hashtable<String, Attributes> entries = new Hashtable<String, Attributes>();
		
		LdapContext dctx = null;
		
		try {
			dctx = this.ldap_client.getLdapConnection().connect(null);
			// Runs three nested searches: organizations whose o matches, then their
			// organizationalUnit entries named after the module, then those units'
			// tianiAuthorization entries. A role found under several matches is added once per
			// occurrence.
			entries = this.ldap_client.getLdapEntries(dctx, "(&(o="+escapeFilterValue(organization)+")" + "(objectclass=organization))");
			
			final Enumeration<?> e = entries.keys();
			while(e.hasMoreElements()){
				String organizationDN = (String) e.nextElement();
				Hashtable<String, Attributes> organizationModule = this.ldap_client.getLdapEntries(dctx, organizationDN, "(&(ou=" + escapeFilterValue(module) + ")(objectclass=organizationalUnit))");
				final Enumeration<?> e1 = organizationModule.keys();
				while(e1.hasMoreElements()){
					String moduleDN = (String) e1.nextElement();
					Hashtable<String, Attributes> moduleRoles = this.ldap_client.getLdapEntries(dctx, moduleDN, "(objectclass=tianiAuthorization)");
					final Enumeration<?> e2 = moduleRoles.keys();
					while(e2.hasMoreElements()){
						String dn = (String) e2.nextElement();
						Attributes attrs = moduleRoles.get(dn);
						roles.add((String) attrs.get("cn").get());
					}
				}
			}
			
		}finally{
			if(dctx != null){
				dctx.close();
			}
		}
		
		return roles;
	}	
	
	// Escapes the special characters of an LDAP search filter value (RFC 4515)
	private static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		// Example: a*(b) becomes a\2a\28b\29, so the value matches literally instead of acting as
		// a wildcard or closing the filter.
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '\\': sb.append("\\5c"); break;
				case '*': sb.append("\\2a"); break;
				case '(': sb.append("\\28"); break;
				case ')': sb.append("\\29"); break;
				case '\0': sb.append("\\00"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}
	
	public String [] getRoleOccupants(String module, String role){
		
		try {
			// A NamingException or IOException is printed and becomes an empty array, so an empty
			// result can mean either no occupants or a failed lookup.
			return this.ldap_client.getRoleOccupants(module, role);
		} catch (NamingException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return new String [0];
	}

	public PolicyTemplate getDefaultPolicyTemplateFromJar(String module, String role)
			throws TemplateAvailabilityException {
		try {
			String policy_path = null;

			Properties properties = this.ldap_client.getPoliciesList();
			
			Enumeration<?> e = properties.keys();
			
			// Module names are matched case-insensitively. If several keys match, the last one
			// enumerated wins, and Properties gives no fixed order.
			while(e.hasMoreElements()){
				String key = (String) e.nextElement();
				if(key.equalsIgnoreCase(module)){
					policy_path = (String) properties.get(key);
				}
			}
			
			InputStream in = getInputStream(policy_path);
			
			// Falls back to a file under the thirdparty configuration folder when no classpath
			// resource has this path.
			if(in == null){
				in = readPolicyTemplateFromDisc(policy_path);
			}

			if(in == null){
				throw new TemplateAvailabilityException("No policy template xml found for module " + module);
			}

			return new PolicyTemplate(role, module, null, null, in);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TemplateAvailabilityException("No policy template xml found for module " + module);
		}
	}
	
	private InputStream getInputStream(String path) {

		InputStream in = null;

		// A null class loader means the bootstrap loader, so Class.getResourceAsStream resolves
		// the path. Otherwise the defining loader is tried first, then the system loader.
		if (PolicyClient.class.getClassLoader() == null) {
			in = PolicyClient.class.getResourceAsStream(path);
		} else {
			in = PolicyClient.class.getClassLoader().getResourceAsStream(path);
			if (in == null) {
				in = ClassLoader.getSystemResourceAsStream(path);
			}
		}

		return in;
	}
	
	private InputStream readPolicyTemplateFromDisc(String config_file) {

		File configDir = GlobalCodeMapper.instance().getCfgDir();

		File thirdpartyDir = new File(configDir.getAbsolutePath() + File.separator + "thirdparty");

		if (thirdpartyDir.exists()) {
			try {
				// The resource path uses '/' separators and is rejoined with the platform
				// separator. On Windows, policies/tb.xml becomes policies\tb.xml, resolved under
				// the thirdparty folder.
				String[] pathParts = config_file.split("/");
				String filePath = "";
				for (int i = 0; i < pathParts.length; i++) {
					filePath += pathParts[i];
					// Don't append file separator if last path part appended to filePath
					if ((i + 1) < pathParts.length) {
						filePath += File.separator;
					}
				}
				File template = new File(thirdpartyDir.getAbsolutePath() + File.separator + filePath);
				return new FileInputStream(template);
			} catch (Exception e) {
				// A missing file is printed and yields null, the same result as a missing
				// thirdparty folder.
				e.printStackTrace();
			}
		}

		return null;
	}	
	
	public PolicyTemplate getPolicyTemplateForRole(String module, String role)
			throws NamingException, TemplateException, IOException, ConcurrentModificationException, TemplateAvailabilityException {

		// This runs before the try, so an unavailable default template reaches the caller before
		// LDAP is consulted.
		PolicyTemplate jar_template = getDefaultPolicyTemplateFromJar(module, role);

		boolean update_marker = false;

		try {
			PolicyTemplate template_role = ldap_client.getPolicyTemplateForRole(module, role);

			// With no stored template, the default is written without a concurrency check and
			// becomes the role's template.
			if (template_role == null) {
				writePolicyTemplateForRole(jar_template, module, role, false);
				return jar_template;
			} else {
				try {
					String dn = template_role.getDN();
					Configuration c = merge.update(template_role, jar_template);
					update_marker = c.isUpdated();
					// The template built from the merged document has no DN. Copying the stored
					// entry's DN keeps it on the template that is returned and written.
					template_role = new PolicyTemplate(role, module, null, null, c.getDocument());
					template_role.setDN(dn);
				} catch (Exception e) {
					throw new TemplateException(e);
				}
			}
			
			// The template is written back only when the merge changed something, so plain lookups
			// do not rewrite LDAP.
			if(update_marker){
				System.out.println("Write updated version to ldap");
				writePolicyTemplateForRole(template_role, module, role, false);
			}
				
			return template_role;
		}catch(TemplateAvailabilityException e){
			// Reached when the LDAP lookup or a write reports the template unavailable; the
			// default template is then written and returned instead.
			if(jar_template == null){
				throw new TemplateException("Cannot get default PolicyTemplate for role " + role);
			}else{
				writePolicyTemplateForRole(jar_template, module, role, false);
				return jar_template;
			}
		}
	}	
	

	public PolicyTemplate writePolicyTemplateForRole(PolicyTemplate template, String module, String role, boolean check_concurrency) 
		throws NamingException, IOException, TemplateException, TemplateAvailabilityException, ConcurrentModificationException	
	{
		
		// The delegate takes module and role before the template, unlike this method's own
		// parameter order.
		return this.ldap_client.writePolicyTemplateForRole(module, role, template, check_concurrency);
		
	}
	
	public void removePolicyTemplateRole(String module, String role) throws NamingException, IOException {
		this.ldap_client.removePolicyRole(module, role);
	}	
}
