package com.lanbelor.authorization.manager;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.client.PolicyClient;
import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.configuration.exception.ConfigurationException;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;

/**
 * 
 *  <p>The policy manager class should be used to get/set roles access policy templates.</p>
 * <pre>
 * 	PolicyManager client = new PolicyManager();
 *	PolicyTemplate t = client.getPolicyTemplateFor(module, role);
 *	
 *	... modify policy template
 *
 *	client.setPolicyTemplateFor(module, role, t);
 *	
 * </pre>
 *
 */
public class PolicyManager {
	
	private PolicyClient client;
	/**
	 * Local cache keyed "module_role". Templates set here stay in memory until writeAllPolicies or
	 * writePolicy sends them to LDAP.
	 */
	private Hashtable<String, PolicyTemplate> policy_map;
	
	/**
	 * For testing only!
	 */
	public static void main(String [] args) throws NamingException, TemplateException, IOException, ConcurrentModificationException, TemplateAvailabilityException{
		long start = System.currentTimeMillis();
		PolicyManager client = new PolicyManager();
		PolicyTemplate t = client.getPolicyTemplateFor("TransactionBroker", "Administrator");
		
		System.out.println(t.getDN());
		
		System.out.println("ready " + (System.currentTimeMillis()-start));
		
		
	}
	
	public PolicyManager(){
		this.client = new PolicyClient();
		this.policy_map = new Hashtable<String, PolicyTemplate>();
	}
	
	public PolicyManager(LdapConnection connection) {
		this.client = new PolicyClient(connection);
		this.policy_map = new Hashtable<String, PolicyTemplate>();
	}

	/**
	 * Returns a list of all policy modules
	 * @throws NamingException
	 * @throws IOException
	 */
	public String [] getPolicyModuleList() throws NamingException, IOException {
		return this.client.getPolicyModuleList();
	}
	
	/**
	 * Returns a list of roles available for module
	 * @param module
	 * @throws NamingException
	 * @throws IOException
	 */
	public String [] getModuleRoleList(String module) throws NamingException, IOException {
		return this.client.getModuleRoleList(module);
	}	
	
	public List<String> getRoleList(String organization, String module) throws NamingException, IOException {
		return this.client.getRoleList(organization, module);
	}
	
	public void removePolicyTemplateRole(String module, String role) throws NamingException, IOException {
		this.client.removePolicyTemplateRole(module, role);
	}
	
	/**
	 * Returns an array of dn's of entries which are member of the given role.
	 * 
	 * @param module
	 * @param role
	 */
	public String [] getRoleOccupants(String module, String role) {
		return client.getRoleOccupants(module, role);
	}	
	
	/**
	 * Adds a policy template to the policy manager i.e the local repository of policy templates.
	 * This <b>does not</b> write the PolicyTemplate to ldap.
	 * To write all templates use {@link #writeAllPolicies(boolean)}
	 * @param module
	 * @param role
	 * @param template
	 */
	public synchronized void setPolicyTemplateFor(String module, String role, PolicyTemplate template){
		// The key only joins the two names with "_", so ("a_b","c") and ("a","b_c") share the key
		// "a_b_c" and overwrite each other.
		this.policy_map.put(module + "_" + role, template);
	}
	
	/**
	 * Write all PolicyTemplates to LDAP.
	 */
	public void writeAllPolicies(boolean check_concurrency) throws NamingException, IOException, TemplateException, TemplateAvailabilityException, ConcurrentModificationException, ConfigurationException{
		// This method is not synchronized, and Hashtable enumerations are not fail-fast, so
		// templates added during the loop may or may not be written.
		Enumeration<PolicyTemplate> e = this.policy_map.elements();
		
		while(e.hasMoreElements()){
			writePolicy(e.nextElement(), check_concurrency);
		}
	}
	
	/**
	 * Write the policy to ldap
	 * @param template
	 */
	public PolicyTemplate writePolicy(PolicyTemplate template, boolean check_concurrency) throws NamingException, IOException, TemplateException, TemplateAvailabilityException, ConcurrentModificationException, ConfigurationException{
		// The module is taken from the template's instance name, not from the key it was cached
		// under.
		return this.client.writePolicyTemplateForRole(template, template.getInstanceName(), template.getRole(), check_concurrency);
	}
	
	/**
	 * Returns a policy template for module, role combination.
	 * @param module
	 * @param role
	 * @throws NamingException
	 * @throws TemplateException
	 * @throws IOException
	 */
	public synchronized PolicyTemplate getPolicyTemplateFor(String module, String role) throws NamingException, TemplateException, IOException, ConcurrentModificationException, TemplateAvailabilityException{
		// A cached template is returned as is. Changes in LDAP only become visible through
		// reloadPolicyTemplateFor.
		if(this.policy_map.get(module + "_" + role) != null){
			return this.policy_map.get(module + "_" + role);
		}else{
			return loadPolicyTemplate(module, role);
		}
	}
	
	/**
	 * Reloads a new, updated (if changed) PolicyTemplate to the local repository, and returns it
	 * @param module
	 * @param role
	 * @throws NamingException
	 * @throws TemplateException
	 * @throws IOException
	 */
	public synchronized PolicyTemplate reloadPolicyTemplateFor(String module, String role) throws NamingException, TemplateException, IOException, ConcurrentModificationException, TemplateAvailabilityException{
		return loadPolicyTemplate(module, role);
	}
	
	private PolicyTemplate loadPolicyTemplate(String module, String role) throws NamingException, TemplateException, IOException, ConcurrentModificationException, TemplateAvailabilityException{
		PolicyTemplate template = null;
		// A null role only loads the jar default, with no LDAP lookup or write. It is cached under
		// the key "module_null".
		if (role != null) {
			template = this.client.getPolicyTemplateForRole(module, role);
		} else {
			template = this.client.getDefaultPolicyTemplateFromJar(module, role);
		}

		// The cache is overwritten even on reload, so a later get returns this fresh copy.
		this.policy_map.put(module + "_" + role, template);
		
		return template;		
	}
}
