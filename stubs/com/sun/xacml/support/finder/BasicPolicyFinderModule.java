/*
 * Stand-in for BasicPolicyFinderModule of Sun's XACML engine 2.0, which the 1.x engine served by
 * the registry lacks.
 */
package com.sun.xacml.support.finder;

import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.MatchResult;
import com.sun.xacml.ctx.Status;
import com.sun.xacml.finder.PolicyFinder;
import com.sun.xacml.finder.PolicyFinderModule;
import com.sun.xacml.finder.PolicyFinderResult;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Answers a request with the one added policy whose target matches it.
 */
public class BasicPolicyFinderModule extends PolicyFinderModule {

    private List<AbstractPolicy> policies = new ArrayList<AbstractPolicy>();

    public void addPolicy(AbstractPolicy policy) {
        policies.add(policy);
    }

    public void init(PolicyFinder finder) {
    }

    public boolean isRequestSupported() {
        return true;
    }

    /**
     * Not applicable when no policy matches; an error status when more than one does.
     */
    public PolicyFinderResult findPolicy(EvaluationCtx context) {
        try {
            AbstractPolicy policy = getPolicy(context);
            return policy == null ? new PolicyFinderResult() : new PolicyFinderResult(policy);
        } catch (TopLevelPolicyException e) {
            return new PolicyFinderResult(e.getStatus());
        }
    }

    private AbstractPolicy getPolicy(EvaluationCtx context) throws TopLevelPolicyException {
        AbstractPolicy found = null;
        for (AbstractPolicy policy : policies) {
            MatchResult match = policy.match(context);
            if (match.getResult() == MatchResult.INDETERMINATE)
                throw new TopLevelPolicyException(match.getStatus());
            if (match.getResult() == MatchResult.MATCH) {
                if (found != null)
                    throw new TopLevelPolicyException(new Status(Collections.singletonList(
                            Status.STATUS_PROCESSING_ERROR), "More than one policy applies"));
                found = policy;
            }
        }
        return found;
    }
}
