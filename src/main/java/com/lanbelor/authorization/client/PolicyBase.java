/*
 * Keeps an LDAP subtree of authorization data below an organisation, using a find-or-create
 * pattern: each getter searches for its entry and adds it when the search comes back empty. The
 * chain runs from cn=IHE-ITI-PWP to ou=authorization roles, then ou=<module>, then cn=<role>. Two
 * groupOfNames containers sit beside it, active users and legal authenticators. Module names come
 * from policies.properties files merged from the classpath and the config folder's thirdparty
 * directory. A module only counts when its template resource can be opened. When the
 * organisation-specific role getter creates a new role, it also writes a policy from a
 * PolicyManager template, and the public entry points open a context and close it in finally.
 */
package com.lanbelor.authorization.client;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.action.LdapActionHandler;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.xds.codes.mapping.GlobalCodeMapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;

public class PolicyBase extends LdapActionHandler
{

	private static final long serialVersionUID = -5115896463975649666L;

	public PolicyBase()
	{
		super();
	}

	public PolicyBase(LdapConnection connection)
	{
		super(connection);
	}

	/**
	 * Deletes cn=IHE-ITI-PWP under getBaseDN() together with everything below it. Lookups
	 * elsewhere start from getOrganizationRoot() or a caller-given DN instead. The context is
	 * closed even when the removal throws.
	 */
	public void removePWPRoot() throws NamingException, IOException
	{
		LdapContext dctx = null;
		try
		{
			dctx = openConnection();
			removeLdapEntryAndSubtree(dctx, "cn=IHE-ITI-PWP," + getBaseDN());
		}
		finally
		{
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Passes only_user as false, so an authenticated caller also gets the authorization roles root
	 * and the module nodes ensured.
	 */
	protected String getPWPRootDN(LdapContext dctx) throws NamingException
	{
		return getPWPRootDN(dctx, false);
	}

	/**
	 * Searches one level below getOrganizationRoot() for cn=IHE-ITI-PWP and creates that entry if
	 * nothing matches. When several entries match, the first key of the Hashtable enumeration is
	 * taken, and that order is not defined.
	 */
	protected String getPWPRootDN(LdapContext dctx, boolean only_user) throws NamingException
	{
		String pwp_root_dn = null;
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, getOrganizationRoot(), "(cn=IHE-ITI-PWP)",
				SearchControls.ONELEVEL_SCOPE, null);
		if (entry == null || entry.size() == 0)
			pwp_root_dn = createPWPRoot(dctx, getOrganizationRoot());
		else
		{
			pwp_root_dn = entry.keys().nextElement();
		}

		// Node creation is skipped for anonymous contexts, for a failed object-class check, and
		// when the caller asked for the user DN only. In each case the root DN is still returned.
		if (!isAuthenticated(dctx) || !fetchObjectClass(dctx, "TianiAuthorization") || only_user)
			return pwp_root_dn;

		createPolicyNodes(dctx, pwp_root_dn);

		return pwp_root_dn;
	}

	/**
	 * To check if the user is authenticated. If not, we don't allow to make
	 * changes on the tree. For example, we can do nothing if we logon to the ldap
	 * server as an anonymous guest.
	 */
	private boolean isAuthenticated(LdapContext dctx) throws NamingException
	{
		// Reads the JNDI environment's authentication mechanism. A missing or empty value, or
		// "none", counts as anonymous, while a value such as "simple" counts as authenticated.
		String authentication = (String) dctx.getEnvironment().get(Context.SECURITY_AUTHENTICATION);
		if (authentication == null || authentication.length() == 0 || authentication.equals("none"))
			return false;
		return true;
	}

	/**
	 * Makes sure the authorization roles root and one node for every available
	 * policy module exist below the given PWP root.
	 */
	private void createPolicyNodes(LdapContext dctx, String pwp_root_dn) throws NamingException
	{
		String authorization_root_dn;

		/*
		 * gets authorization roles root
		 */
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root_dn, "(ou=authorization roles)");
		if (entry == null || entry.size() == 0)
			authorization_root_dn = createAuthorizationRolesRoot(dctx, pwp_root_dn);
		else
			authorization_root_dn = entry.keys().nextElement();

		// Each module from getAvailablePolicies gets an ou node if it lacks one, and existing
		// nodes are left alone, so repeated calls add nothing new. For example, with modules a and
		// b and ou=a already present, only ou=b is added.
		String policies[] = getAvailablePolicies();

		for (int i = 0; i < policies.length; i++)
		{
			String module = policies[i];
			/*
			 * creates the authorization module root if missing
			 */
			entry = getLdapEntries(dctx, authorization_root_dn, "(ou=" + module + ")");
			if (entry == null || entry.size() == 0)
				createAuthorizationModule(dctx, authorization_root_dn, module);
		}
	}

	/**
	 * Goes through getPWPRootDN, so it can create the PWP root and, for authenticated contexts,
	 * the policy nodes before finding or creating cn=active users.
	 */
	protected String getActiveUsersRootDN(LdapContext dctx) throws NamingException
	{
		String pwp_root = getPWPRootDN(dctx);

		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root, "(cn=active users)");
		if (entry != null && entry.size() != 0)
			return entry.keys().nextElement();
		return createActiveUsersRoot(dctx, pwp_root);
	}

	/**
	 * Same find-or-create as the active users root, but for the cn=legal authenticators group
	 * under the PWP root.
	 */
	protected String getLegalAuthenticatorsRootDN(LdapContext dctx) throws NamingException
	{
		String pwp_root = getPWPRootDN(dctx);

		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root, "(cn=legal authenticators)");
		if (entry != null && entry.size() != 0)
			return entry.keys().nextElement();
		return createLegalAuthenticatorsRoot(dctx, pwp_root);
	}

	/**
	 * Returns null for anonymous contexts or when fetchObjectClass fails. Otherwise it returns the
	 * existing ou=authorization roles DN or creates it under the PWP root.
	 */
	protected String getAuthorizationRolesRootDN(LdapContext dctx) throws NamingException
	{
		if (!isAuthenticated(dctx) || !fetchObjectClass(dctx, "TianiAuthorization"))
			return null;

		String pwp_root = getPWPRootDN(dctx);

		Hashtable<String, Attributes> entry = getLdapEntries(dctx, pwp_root, "(ou=authorization roles)");
		if (entry != null && entry.size() != 0)
			return entry.keys().nextElement();
		return createAuthorizationRolesRoot(dctx, pwp_root);
	}

	/**
	 * Resolves the roles root first, then finds or creates ou=<module> directly below it.
	 */
	protected String getAuthorizationModuleRootDN(LdapContext dctx, String module) throws NamingException
	{
		String roles_root = getAuthorizationRolesRootDN(dctx);

		Hashtable<String, Attributes> entry = getLdapEntries(dctx, roles_root, "(ou=" + module + ")");
		if (entry != null && entry.size() != 0)
			return entry.keys().nextElement();
		return createAuthorizationModule(dctx, roles_root, module);
	}

	/**
	 * Returns a DN-keyed table in both cases, either the search result or the one-entry table from
	 * createAuthorizationRole, so callers can treat the two alike.
	 */
	protected Hashtable<String, Attributes> getAuthorizationRole(LdapContext dctx, String module, String role)
			throws NamingException
	{
		String module_root = getAuthorizationModuleRootDN(dctx, module);

		Hashtable<String, Attributes> entry = getLdapEntries(dctx, module_root, "(cn=" + role + ")");
		if (entry != null && entry.size() != 0)
			return entry;
		return createAuthorizationRole(dctx, module_root, role);
	}

	/**
	 * Takes the first key of the table, which is the created DN or the first DN the search found.
	 */
	protected String getAuthorizationRoleDN(LdapContext dctx, String module, String role) throws NamingException
	{
		Hashtable<String, Attributes> entry = getAuthorizationRole(dctx, module, role);
		return entry.keys().nextElement();
	}

	/**
	 * Uses application as the module name and organisationDN as the organisation whose PWP tree
	 * receives the role. The resolved DN is discarded, so the call only matters for its side
	 * effect of creating entries and the policy.
	 */
	public void createAuthorizationRole(String organisationDN, String application, String role)
			throws NamingException, IOException, TemplateException, ConcurrentModificationException,
			TemplateAvailabilityException, ConfigurationException
	{
		LdapContext dctx = null;
		try
		{
			dctx = openConnection();
			getAuthorizationRoleDN(dctx, organisationDN, application, role);
		}
		finally
		{
			if (dctx != null)
				dctx.close();
		}
	}

	/**
	 * Walks the same chain as the other getters, but starts from the caller's organisation DN and
	 * performs no authentication or object-class check. An existing role returns its DN at once,
	 * and only a newly created role gets a policy written.
	 */
	protected String getAuthorizationRoleDN(LdapContext dctx, String organisation_dn, String module, String role)
			throws NamingException, IOException, TemplateException, ConcurrentModificationException,
			TemplateAvailabilityException, ConfigurationException
	{
		String pwp_root = null;
		Hashtable<String, Attributes> entry = getLdapEntries(dctx, organisation_dn, "(cn=IHE-ITI-PWP)",
				SearchControls.ONELEVEL_SCOPE, null);
		if (entry == null || entry.size() == 0)
			pwp_root = createPWPRoot(dctx, organisation_dn);
		else
			pwp_root = entry.keys().nextElement();

		String authorization_root_dn = null;

		/*
		 * gets authorization roles root
		 */
		entry = getLdapEntries(dctx, pwp_root, "(ou=authorization roles)");
		if (entry == null || entry.size() == 0)
			authorization_root_dn = createAuthorizationRolesRoot(dctx, pwp_root);
		else
			authorization_root_dn = entry.keys().nextElement();

		/*
		 * gets authorization module root
		 */

		String modules_root_dn = null;
		entry = getLdapEntries(dctx, authorization_root_dn, "(ou=" + module + ")");
		if (entry != null && entry.size() != 0)
			modules_root_dn = entry.keys().nextElement();
		else
			modules_root_dn = createAuthorizationModule(dctx, authorization_root_dn, module);

		/*
		 * gets authorization role
		 */

		entry = getLdapEntries(dctx, modules_root_dn, "(cn=" + role + ")");
		if (entry != null && entry.size() != 0)
			return entry.keys().nextElement();

		// The role entry is added before any template is looked up. If the lookup fails or throws,
		// the entry stays in the directory without a policy.
		String authorization_role_dn = createAuthorizationRole(dctx, modules_root_dn, role).keys().nextElement();

		// Create the policy for a role

		if (module != null && role != null)
		{
			LdapConnection connection = LdapConnectionClient.getInstance().getLdapConnection();
			PolicyManager manager = new PolicyManager(connection);

			// The first lookup asks for the role-specific template using the shared connection as
			// returned. A lookup for the module-level template with a null role follows only on
			// the organisation-scoped copy. For example, with module m and role r, it tries (m, r)
			// on the shared base and then (m, null) on the organisation base, and throws only if
			// both return null.
			PolicyTemplate template = manager.getPolicyTemplateFor(module, role);

			// The base DN is changed on a copy, so the shared connection returned by
			// LdapConnectionClient keeps its own for later users.
			connection = connection.copy();
			connection.setActualBaseDN(organisation_dn);
			manager = new PolicyManager(connection);

			if (template == null)
				template = manager.getPolicyTemplateFor(module, null);

			if (template == null)
				throw new TemplateAvailabilityException("No policy template found for " + module + " role " + role);

			// The template is stamped with this module and role before writing, so the written
			// policy belongs to the new role.
			template.setInstanceName(module);
			template.setRole(role);
			manager.writePolicy(template, false);
		}
		else
			authorization_role_dn = createAuthorizationRole(dctx, modules_root_dn, role).keys().nextElement();

		return authorization_role_dn;
	}

	/**
	 * The person object class needs both cn and sn, so both are set to the same literal. The
	 * returned DN is built exactly as the added one, so callers need no second search.
	 */
	private String createPWPRoot(LdapContext dctx, String parent_dn) throws NamingException
	{
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("person");
		objectclass.add("top");
		BasicAttributes pwp_root = new BasicAttributes();
		pwp_root.put(objectclass);
		pwp_root.put(new BasicAttribute("cn", "IHE-ITI-PWP"));
		pwp_root.put(new BasicAttribute("sn", "IHE-ITI-PWP"));
		addLdapEntry(dctx, "cn=IHE-ITI-PWP," + parent_dn, pwp_root);
		return "cn=IHE-ITI-PWP," + parent_dn;
	}

	/**
	 * groupOfNames requires at least one member value, so the placeholder member cn=mustAttribute
	 * lets an empty group be created.
	 */
	private String createActiveUsersRoot(LdapContext dctx, String parent_dn) throws NamingException
	{
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("groupOfNames");
		objectclass.add("top");
		BasicAttributes user_account = new BasicAttributes();
		user_account.put(objectclass);
		user_account.put(new BasicAttribute("cn", "active users"));
		user_account.put(new BasicAttribute("member", "cn=mustAttribute"));
		addLdapEntry(dctx, "cn=active users," + parent_dn, user_account);
		return "cn=active users," + parent_dn;
	}

	private String createLegalAuthenticatorsRoot(LdapContext dctx, String parent_dn) throws NamingException
	{
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("groupOfNames");
		objectclass.add("top");
		BasicAttributes user_account = new BasicAttributes();
		user_account.put(objectclass);
		user_account.put(new BasicAttribute("cn", "legal authenticators"));
		user_account.put(new BasicAttribute("member", "cn=mustAttribute"));
		addLdapEntry(dctx, "cn=legal authenticators," + parent_dn, user_account);
		return "cn=legal authenticators," + parent_dn;
	}

	/**
	 * Adds an organizationalUnit with ou=authorization roles and returns its DN, which is built
	 * the same way as the added entry.
	 */
	private String createAuthorizationRolesRoot(LdapContext dctx, String parent_dn) throws NamingException
	{
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("organizationalUnit");
		objectclass.add("top");
		BasicAttributes authorization_root = new BasicAttributes();
		authorization_root.put(objectclass);
		authorization_root.put(new BasicAttribute("ou", "authorization roles"));
		addLdapEntry(dctx, "ou=authorization roles," + parent_dn, authorization_root);
		return "ou=authorization roles," + parent_dn;
	}

	/**
	 * Adds ou=<module> as an organizationalUnit under parent_dn and returns that DN, so callers
	 * can use it without searching again.
	 */
	private String createAuthorizationModule(LdapContext dctx, String parent_dn, String module) throws NamingException
	{
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("organizationalUnit");
		objectclass.add("top");
		BasicAttributes authorization_module = new BasicAttributes();
		authorization_module.put(objectclass);
		authorization_module.put(new BasicAttribute("ou", module));
		addLdapEntry(dctx, "ou=" + module + "," + parent_dn, authorization_module);
		return "ou=" + module + "," + parent_dn;
	}

	/**
	 * Returns a single-entry table that maps the new DN to the attributes just written, so it has
	 * the same shape as a getLdapEntries result.
	 */
	private Hashtable<String, Attributes> createAuthorizationRole(LdapContext dctx, String parent_dn, String role)
			throws NamingException
	{
		BasicAttribute objectclass = new BasicAttribute("objectclass");
		objectclass.add("tianiAuthorization");
		objectclass.add("organizationalRole");
		objectclass.add("top");
		BasicAttributes authorization_role = new BasicAttributes();
		authorization_role.put(objectclass);
		authorization_role.put(new BasicAttribute("cn", role));
		addLdapEntry(dctx, "cn=" + role + "," + parent_dn, authorization_role);
		Hashtable<String, Attributes> entry = new Hashtable<String, Attributes>();
		entry.put("cn=" + role + "," + parent_dn, authorization_role);
		return entry;
	}

	/**
	 * Each property key is a module name and its value a resource path. The module is listed when
	 * that path opens from the classpath, or failing that from the thirdparty folder on disk. For
	 * example, a=policyTemplate/a.xml present only as <cfg>/thirdparty/policyTemplate/a.xml still
	 * yields a. Output order follows the Properties key enumeration, which is not sorted.
	 */
	public String[] getAvailablePolicies()
	{
		List<String> list = new ArrayList<String>();
		Properties properties = getPoliciesList();

		for (Enumeration<?> e = properties.keys(); e.hasMoreElements();)
		{
			String module = (String) e.nextElement();
			String policy_resource = properties.getProperty(module);
			// The opened streams are only tested for null here, then closed.
			InputStream in = getResource(policy_resource);
			if (in != null)
				list.add(module);
			else
			{
				in = readPolicyTemplateFromDisc(policy_resource);
				if (in != null)
					list.add(module);
			}
			// A close failure is ignored, because the stream only served to prove the resource
			// exists.
			try
			{
				if (in != null)
					in.close();
			}
			catch (IOException ex)
			{
			}
		}
		return list.toArray(new String[list.size()]);
	}

	/**
	 * Merges the sources in order, and later puts overwrite earlier keys. First come every
	 * classpath copy found by getResources, in loader order, or a single getResource lookup when
	 * none was found. The thirdparty policies.properties under the config folder comes last and
	 * wins. For example, classpath a=x and thirdparty a=y give a=y, and a source that fails to
	 * load is printed and skipped.
	 */
	public Properties getPoliciesList()
	{
		Properties properties = new Properties();

		Enumeration<URL> xmlUrls = getMultiResource("policyTemplate/policies.properties");
		if(xmlUrls != null && xmlUrls.hasMoreElements()) {
			while (xmlUrls.hasMoreElements()) {
				URL xmlUrl = xmlUrls.nextElement();
				
				try (InputStream in = xmlUrl.openStream()) {
					Properties tmpProperties = new Properties();
					tmpProperties.load(in);
					
					// add the element of tmpProperties to the properties
					
					Enumeration<Object> keys = tmpProperties.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						properties.put(key, tmpProperties.getProperty(key));
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				
			}
		}
		else {
		
			// Reached when getMultiResource returned null after an IOException or an empty
			// enumeration. This path also tries the system class loader.
			InputStream in = getResource("policyTemplate/policies.properties");
			if (in != null)
			{
				try (in)
				{
					Properties tmpProperties = new Properties();
					tmpProperties.load(in);
					
					// add the element of tmpProperties to the properties
					Enumeration<Object> keys = tmpProperties.keys();
					while (keys.hasMoreElements()) {
						String key = (String) keys.nextElement();
						properties.put(key, tmpProperties.getProperty(key));
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}

		// search policyTemplate folder located under thirdparty folder. In case it exists,
		// load the properties file located on this folder
		File configDir = GlobalCodeMapper.instance().getCfgDir();
		// Only the folder is checked. If it exists but policies.properties does not, the
		// FileInputStream constructor throws, the exception is printed, and the properties
		// gathered so far are returned.
		File policyTemplateDir = new File(configDir.getAbsolutePath() + File.separator + "thirdparty" + File.separator +  "policyTemplate");
		
		if(policyTemplateDir.exists()) {
			try (InputStream in = new FileInputStream(new File(policyTemplateDir.getAbsolutePath() + File.separator +  "policies.properties"))) {
				Properties thirpartyPolicyProperties = new Properties();
				thirpartyPolicyProperties.load(in);
				
				// add the element of thirpartyPolicyProperties to the properties
				Enumeration<Object> keys = thirpartyPolicyProperties.keys();
				while (keys.hasMoreElements()) {
					String key = (String) keys.nextElement();
					properties.put(key, thirpartyPolicyProperties.getProperty(key));
				}
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return properties;
	}

	/**
	 * A null class loader means the class came from the bootstrap loader, so the system loader's
	 * getSystemResources is used instead. An IOException yields null rather than an empty
	 * enumeration.
	 */
	private Enumeration<URL> getMultiResource(String resource){
		Enumeration<URL> xmlUrls = null;
		try {
			if (PolicyClient.class.getClassLoader() == null) {
				xmlUrls = ClassLoader.getSystemResources(resource);
			} else {
				xmlUrls = PolicyClient.class.getClassLoader().getResources(resource);
			}
		} catch(IOException e) {
			e.printStackTrace();
			return null;
		}
		return xmlUrls;
	}
	
	/**
	 * With a null loader, Class.getResourceAsStream resolves a name without a leading slash
	 * relative to PolicyClient's package. Otherwise the class loader is asked first and the system
	 * loader second, and null means neither found the resource.
	 */
	private InputStream getResource(String resource)
	{
		InputStream in = null;
		if (PolicyClient.class.getClassLoader() == null)
			in = PolicyClient.class.getResourceAsStream(resource);
		else
		{
			in = PolicyClient.class.getClassLoader().getResourceAsStream(resource);
			if (in == null)
				in = ClassLoader.getSystemResourceAsStream(resource);
		}
		return in;
	}
	
	/**
	 * Turns a slash-separated resource path into a file under <cfg>/thirdparty using the platform
	 * separator. For example, policyTemplate/a.xml becomes <cfg>\thirdparty\policyTemplate\a.xml
	 * on Windows. It returns null when the folder is absent or opening fails, and otherwise the
	 * caller must close the stream.
	 */
	private InputStream readPolicyTemplateFromDisc(String config_file) {
		// the policy template is looked up under the "thirdparty" folder inside
		// the common config folder
		File configDir = GlobalCodeMapper.instance().getCfgDir();
		File thirdpartyDir = new File(configDir.getAbsolutePath() + File.separator + "thirdparty");
		
		if(thirdpartyDir.exists()){
			try {
				File template = null;
				
				// replace all '/' with the corresponding system-dependent path separator char
				String[] pathParts = config_file.split("/");
				String filePath = "";
				
				for(int i = 0; i < pathParts.length; i++) {
					filePath += pathParts[i];
					if(i+1 < pathParts.length) {
						filePath += File.separator;
					}
				}
								
				template = new File(thirdpartyDir.getAbsolutePath() + File.separator + filePath);
				
				return new FileInputStream(template);
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		}
		
		return null;
	}
	
}
