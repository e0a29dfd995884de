/*
 * Holds one user's XACML subject and a PDP loaded for one module, and turns resource, action and
 * environment values into requests for that PDP. Construction loads the module's policies through
 * LDAP, using the given connection or the client's default when it is null, and then builds the
 * subject set. changeUser rebuilds only the subject set. hasAccessTo builds the attributes with
 * the creator objects and delegates to evaluate. evaluate wraps them with the current subjects in
 * a RequestCtx and returns true only for Permit.
 */
package com.lanbelor.authorization.xacml;

import com.lanbelor.authorization.exception.AttributeValueException;
import com.lanbelor.authorization.xacml.creator.ActionCreator;
import com.lanbelor.authorization.xacml.creator.EnvironmentCreator;
import com.lanbelor.authorization.xacml.creator.ResourceCreator;
import com.lanbelor.authorization.xacml.creator.SubjectCreator;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.xacml.ParsingException;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.Subject;

import java.io.IOException;
import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.naming.NamingException;

public class PolicyRequestContext implements Serializable {
	
    private static final long serialVersionUID = 768414268327372320L;
    
    private String user_uid = null;
    private LdapConnection connection = null;
    
    protected ResourceCreator resource_creator = null;
    protected ActionCreator action_creator = null;
    protected EnvironmentCreator environment_creator = null;
    
	/**
	 * Each createSubjectContext call replaces this set as a whole, and every later request reuses
	 * it.
	 */
	private HashSet<Subject> subjects = null;
    private PolicyDecisionPoint pdp = null;
    
    public static final String DATE_ENVIRONMENT = "date";
    public static final String TIME_ENVIRONMENT = "time";
    public static final String DATE_TIME_ENVIRONMENT = "dateTime";
    
    /*
     * The Method/Operation doesn't have to be initialized because whenever
     * it is needed the parameter for it is provided in the evaluate method.   
     */

    public PolicyRequestContext(String module,
    		
    		String user, String group, String role)
    			throws AttributeValueException, 
    				URISyntaxException, NamingException,
    				IOException, ParsingException {
    	// A null connection makes the PDP use LdapPolicyClient's no-argument constructor.
    	this(null, module, user, group, role);
    }
    
    public PolicyRequestContext(LdapConnection connection, 
    		String module, String user, String group, String role)
    		throws AttributeValueException, URISyntaxException, NamingException,
				IOException, ParsingException {
    	this.resource_creator = new ResourceCreator();
    	this.action_creator = new ActionCreator();
    	this.environment_creator = new EnvironmentCreator();
    	
    	this.user_uid = user;
    	this.connection = connection;
    	// Policies load first, so an LDAP or parsing failure aborts construction before the
    	// subject values are checked. Both steps throw out of the constructor.
    	createPolicyDecisionPoint(connection, module);
		createSubjectContext(module, user, group, role);
    }
    
    public String getUserUid() {
    	return user_uid;
    }
    
    public LdapConnection getLdapConnection() {
    	return connection;
    }

    private void createPolicyDecisionPoint(LdapConnection connection, 
					String module) throws NamingException,
							IOException, ParsingException {
    	if (connection != null) {
    		pdp = new PolicyDecisionPoint(connection);
    	} else {
    		pdp = new PolicyDecisionPoint();
    	}
		// This is the only place the module's policies are read, and later user changes do not
		// reload them.
		pdp.create(module);
    }
    
    /**
     * The PDP and its policies stay as loaded. If role is null, AttributeValueException is thrown
     * before the subjects field is reassigned, so the previous subject stays in effect.
     */
    public void changeUser(
    		String module,
    		String user, String group, String role)
    			throws AttributeValueException, URISyntaxException {
        createSubjectContext(module, user, group, role);
    }

    public boolean evaluate(
				Attribute resource, Attribute action, 
				Attribute[] environment) {
	try {
	    // A null resource or action means no request is sent to the PDP. This includes a null from
	    // a creator, such as ActionCreator when its URI fails to parse. A null environment array
	    // is allowed.
	    if (resource == null || action == null){
			return false;
	    }
	    return pdp.evaluate(createRequestContext(
								resource, action, environment));
	} catch (Exception e) {
	    // Any failure while building or evaluating the request is printed and then counted as a
	    // denial.
	    e.printStackTrace();
	    // bad authorization occur, not authorized.
	    return false;
	}
    }
    
    private Set<Subject> createSubjectContext(String module,
					String user, String group, String role)
					throws AttributeValueException, URISyntaxException {
		
		// User and group are optional, but role is always required. For example, user "u1" without
		// '@', a null group and role "r" give two attributes: one with a "user" string and one
		// with a "role" string.
		HashSet<Attribute> attributes = new HashSet<Attribute>();
		SubjectCreator subject_creator = new SubjectCreator();
		if (user != null) {
		    attributes.add(subject_creator.createUserSubject(user));
		}
		if (group != null) {
		    attributes.add(subject_creator.createUserGroupSubject(group));
		}
		attributes.add(subject_creator.createUserRoleSubject(role));

		// All attributes go into one Subject.
		subjects = new HashSet<Subject>();
		subjects.add(new Subject(attributes));
				
		return subjects;
    }

    private RequestCtx createRequestContext(
    									Attribute resource, Attribute action, 
    									Attribute[] environment)
    		throws URISyntaxException {

		// The subjects come from the most recent successful createSubjectContext, whether it ran
		// in the constructor or in changeUser.
		return new RequestCtx(
						subjects, setupResource(resource), 
						setupAction(action), setupEnvironment(environment));
    }

    private static Set<Attribute> setupResource(
    								Attribute resource_attribute)
    		throws URISyntaxException {
    	
		// Resource and action each become a set of exactly one attribute.
		HashSet<Attribute> resource = new HashSet<Attribute>();
		resource.add(resource_attribute);
		return resource;
    }

    private static Set<Attribute> setupAction(
    								Attribute action_attribute)
    		throws URISyntaxException {
    	
		HashSet<Attribute> action = new HashSet<Attribute>();
		action.add(action_attribute);
		return action;
    }

    private static Set<Attribute> setupEnvironment(
								Attribute[] environment_attribute) 
    		throws URISyntaxException {

		HashSet<Attribute> environment = new HashSet<Attribute>();
		// With a null array, the request carries no environment attributes.
		if (environment_attribute == null) return environment;
		
		for (int i = 0; i < environment_attribute.length; i++) {
		    environment.add(environment_attribute[i]);
		}
		
		return environment;
    }
    
	/***********************
	 * external accessible *
	 ***********************/
    
    /**
     * 
     * @param resource is a XACML resource name in general e.g. medical-test
     * @param action is a XACML action e.g. read,update,delete
     * @param environments is a list of environment attribute list with their uri and value
     * @return true for authorized
     */
    public boolean hasAccessTo(
    							String resource, String action, 
    							List<PolicyEnvironment> environments) {
    	
		return evaluate(
						resource_creator.createAnyURIResource(resource), 
						action_creator.createAction(action), 
						createEnvironment(environments));
    }
    
    /**
     * Each entry becomes a string-typed attribute whose identifier is the entry's URI.
     */
    private Attribute[] createEnvironment(List<PolicyEnvironment> environments) {
    	Attribute attribute = null;
		List<Attribute> list = new ArrayList<Attribute>();
		
		if (environments == null) {
			// A null list gives an empty array, not null.
			return list.toArray(new Attribute[0]);
		}
		
		for (PolicyEnvironment environment : environments) {
			try {
				attribute = new Attribute(new URI(environment.getURI()), 
					       null, null, new StringAttribute(environment.getValue()));
			    list.add(attribute);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		}
		
		return list.toArray(new Attribute[0]);
    }
}
