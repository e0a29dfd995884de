/*
 * Builds a Sun XACML PDP whose only policy source is the array of policies an LDAP policy client
 * returns for one named module, and reduces its answer to a boolean. create must run before
 * evaluate, because until then pdp is null. The policies are read once, when create runs, and
 * calling create again builds a new PDP from a fresh read.
 */
package com.lanbelor.authorization.xacml;

import com.lanbelor.authorization.client.LdapPolicyClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Result;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.support.finder.BasicPolicyFinderModule;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.naming.NamingException;

public class PolicyDecisionPoint implements Serializable {

    private static final long serialVersionUID = 1934741303432355739L;
    
    private LdapPolicyClient client = null;
    private PDP pdp = null;

    public PolicyDecisionPoint() {
        client = new LdapPolicyClient();
    }

    public PolicyDecisionPoint(LdapConnection connection) {
        client = new LdapPolicyClient(connection);
    }

    public void create(String module)
            throws NamingException, IOException, ParsingException {
        createPDP(module);
    }

    public boolean evaluate(RequestCtx request) {
        ResponseCtx response = pdp.evaluate(request);

        // only the first result is taken into account
        Iterator<?> it = response.getResults().iterator();

        // anything other than a permit decision is considered "not allow".
        if (it.hasNext()) return ((Result) it.next()).getDecision() == Result.DECISION_PERMIT;
        else return false;
    }

    // Create PDP using the given Policy Finder
    private void createPDP(String module)
            throws NamingException, IOException, ParsingException {
        // Only a policy finder is supplied. The attribute finder and resource finder arguments are
        // null, so the decision works from the attributes in the request and the policies loaded
        // here.
        pdp = new PDP(new PDPConfig(null, createPolicyFinder(module), null));
    }

    private PolicyFinder createPolicyFinder(String module)
            throws NamingException, IOException, ParsingException {
        PolicyFinder policyFinder = new PolicyFinder();
        Set<PolicyFinderModule> policyModules = new HashSet<PolicyFinderModule>();

        // All of the module's policies sit in one finder module, so the finder set always has
        // exactly one entry.
        policyModules.add(createPolicyFinderModule(module));

        policyFinder.setModules(policyModules);
        return policyFinder;
    }

    private PolicyFinderModule createPolicyFinderModule(String module)
            throws NamingException, IOException, ParsingException {
        BasicPolicyFinderModule policyModule = new BasicPolicyFinderModule();
        AbstractPolicy []policies = getPolicies(module);

        // Each policy is added in array order. If the array is empty, the module holds no policy,
        // so no Permit can come back and evaluate returns false.
        for (int i = 0; i < policies.length; i++) {
            policyModule.addPolicy(policies[i]);
        }
        return policyModule;
    }

    private AbstractPolicy []getPolicies(String module)
            throws NamingException, IOException, ParsingException {
        return client.getPolicyListForModule(module);
    }
}
