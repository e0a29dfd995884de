/*
 * Stand-in for PolicyReader of Sun's XACML engine 2.0, which the 1.x engine served by the
 * registry lacks. It parses with the 1.x engine, after making it know the two XACML 2.0
 * identifiers that PolicyCreator writes.
 */
package com.sun.xacml.support.finder;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.ParsingException;
import com.sun.xacml.Policy;
import com.sun.xacml.PolicySet;
import com.sun.xacml.combine.BaseCombiningAlgFactory;
import com.sun.xacml.combine.CombiningAlgFactory;
import com.sun.xacml.combine.PermitOverridesRuleAlg;
import com.sun.xacml.combine.StandardCombiningAlgFactory;
import com.sun.xacml.cond.FunctionFactory;
import com.sun.xacml.cond.FunctionFactoryProxy;
import com.sun.xacml.cond.StandardFunctionFactory;
import com.sun.xacml.cond.TimeInRangeFunction;
import com.sun.xacml.finder.PolicyFinder;

import java.io.InputStream;
import java.net.URI;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads a Policy or PolicySet document into the engine's policy objects.
 */
public class PolicyReader {

    private static boolean registered = false;

    private PolicyFinder finder;

    /**
     * Both arguments may be null; the finder resolves references of a PolicySet.
     */
    public PolicyReader(PolicyFinder finder, Logger logger) {
        this.finder = finder;
        // The logger is ignored here, unlike the library, which logs through it. Registering also
        // replaces engine-wide default factories, which the library's reader never does.
        register();
    }

    public AbstractPolicy readPolicy(InputStream input) throws ParsingException {
        Element root;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            root = factory.newDocumentBuilder().parse(input).getDocumentElement();
        } catch (Exception e) {
            throw new ParsingException("Cannot read the policy", e);
        }
        if (root.getLocalName().equals("Policy"))
            return Policy.getInstance(root);
        if (root.getLocalName().equals("PolicySet"))
            return PolicySet.getInstance(root, finder);
        throw new ParsingException("Neither a Policy nor a PolicySet: " + root.getLocalName());
    }

    /**
     * Adds the XACML 1.1 id of ordered-permit-overrides and the 2.0 time-in-range function to
     * the engine's default factories, once.
     */
    static synchronized void register() {
        if (registered)
            return;
        final BaseCombiningAlgFactory algorithms = new BaseCombiningAlgFactory(
                StandardCombiningAlgFactory.getFactory().getStandardAlgorithms());
        algorithms.addAlgorithm(new PermitOverridesRuleAlg(
                URI.create("urn:oasis:names:tc:xacml:1.1:rule-combining-algorithm:ordered-permit-overrides")) {
        });
        CombiningAlgFactory.setDefaultFactory(() -> algorithms);

        FunctionFactoryProxy functions = StandardFunctionFactory.getNewFactoryProxy();
        functions.getConditionFactory().addFunction(new TimeInRangeFunction());
        FunctionFactory.setDefaultFactory(functions);
        registered = true;
    }
}
