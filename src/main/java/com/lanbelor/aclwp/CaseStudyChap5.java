package com.lanbelor.aclwp;

import com.sun.xacml.PDP;
import com.sun.xacml.PDPConfig;
import com.sun.xacml.ParsingException;
import com.sun.xacml.attr.AnyURIAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;
import com.sun.xacml.ctx.RequestCtx;
import com.sun.xacml.ctx.ResponseCtx;
import com.sun.xacml.ctx.Subject;
import com.sun.xacml.finder.AttributeFinder;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.impl.CurrentEnvModule;
import com.sun.xacml.support.finder.FilePolicyModule;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import junit.framework.TestCase;

import org.junit.Test;

/**
 * Runs one XACML access decision end to end against a policy file and a request file, printing
 * both the request and the PDP response to standard output.
 */
public class CaseStudyChap5 extends TestCase {
    
    @Test
    public void test() throws FileNotFoundException, ParsingException, URISyntaxException {
        
        // ensure instatiation of PolicyFinderModules
        FilePolicyModule policyModule = new FilePolicyModule();
        // The policy module only loads the paths added here, so the PDP sees exactly this one
        // policy file.
        policyModule.addPolicy(new File("/Users/jdoe/polem.xml").getAbsolutePath());
        
        // ensure instatiation of AttributeModules
        CurrentEnvModule envModule = new CurrentEnvModule();
        
        // set up the policy finder (the root of all finder classes) to use
        // the specified list of policy finder modules
        PolicyFinder policyFinder = new PolicyFinder();
        // Modules go into a set, so adding the same module instance twice still registers it once.
        Set<FilePolicyModule> policyModules = new HashSet<FilePolicyModule>();
        policyModules.add(policyModule);
        policyFinder.setModules(policyModules);

        // set up the attribute finder (the other root of all finder classes)
        // to use the specified list of attribute finder modules
        AttributeFinder attrFinder = new AttributeFinder();
        // Attribute modules are held in a list, so their order is the order the finder tries them
        // in.
        List<CurrentEnvModule> attrModules = new ArrayList<CurrentEnvModule>();
        attrModules.add(envModule);
        attrFinder.setModules(attrModules);

        // create a new PDP using the two finders and no resource finder
        try {
          // The null third argument means no resource finder, so requests naming hierarchical or
          // multiple resources cannot be expanded.
          PDP pdp = new PDP(new PDPConfig(attrFinder, policyFinder, null));

          // read the request from a file into a RequestCtx
          RequestCtx request;
          try (FileInputStream in = new FileInputStream(new File("/Users/jdoe/reqem.xml"))) {
              request = RequestCtx.getInstance(in);
          }

          // pass the request into the PDP and get the response
          OutputStream os = System.out ;
          // The request is echoed before evaluation, so the printed request shows what the PDP
          // actually received.
          request.encode(os);
          System.out.println("*** RESPONSE *** ");
          ResponseCtx response = pdp.evaluate(request);

          // output the response
          response.encode(os);
        } catch (Exception e) {
          // Every failure from building the PDP onward is printed and fails this test.
          e.printStackTrace();
          fail(e.toString());
        }
    }
    
    /**
     * Builds a one-element action set whose only attribute is the standard XACML action-id, as a
     * string.
     */
    public Set<Attribute> getActions(String action) throws URISyntaxException {
        HashSet<Attribute> actions = new HashSet<Attribute>();
        actions.add(new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:action:action-id"), null, null, new StringAttribute(action)));
        return actions;
    }
    
    /**
     * The resource id must be a syntactically valid URI, or URISyntaxException is thrown before
     * any attribute is built. The other three values are carried as plain strings under their own
     * URNs.
     */
    public Set<Attribute> getResources(String resourceUri, String patientId, String purpose, String dataType) throws URISyntaxException {
        HashSet<Attribute> attributes = new HashSet<Attribute>();
        attributes.add(new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:resource:resource-id"), null, null, new AnyURIAttribute(new URI(resourceUri))));
        attributes.add(new Attribute(new URI("urn:ihe:patient-id"), null, null, new StringAttribute(patientId)));
        attributes.add(new Attribute(new URI("urn:ihe:purpose"), null, null, new StringAttribute(purpose)));
        attributes.add(new Attribute(new URI("urn:ihe:ehr-data-type"), null, null, new StringAttribute(dataType)));
        return attributes;
    }
    
    /**
     * Returns a single subject with three attributes: the user name, the role and the DNS locality
     * the request comes from.
     */
    public Set<Subject> getSubject(String username, String role, String from) throws URISyntaxException, ParsingException {
        HashSet<Attribute> attributes = new HashSet<Attribute>();
        HashSet<Subject> subjects = new HashSet<Subject>();
        attributes.add(new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:subject:subject-id"), null, null, new StringAttribute(username)));
        attributes.add(new Attribute(new URI("urn:oasis:names:tc:xacml:2.0:subject:role"), null, null, new StringAttribute(role)));
        attributes.add(new Attribute(new URI("urn:oasis:names:tc:xacml:1.0:subject:authn-locality:dns-name"), null, null, new StringAttribute(from)));
        subjects.add(new Subject(attributes));
        return subjects;
    }

}
