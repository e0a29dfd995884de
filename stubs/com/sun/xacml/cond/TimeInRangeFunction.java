/*
 * Stand-in for the time-in-range function of Sun's XACML engine 2.0, which the 1.x engine served
 * by the registry lacks. Registered by com.sun.xacml.support.finder.PolicyReader.
 */
package com.sun.xacml.cond;

import com.sun.xacml.EvaluationCtx;
import com.sun.xacml.attr.AttributeValue;
import com.sun.xacml.attr.BooleanAttribute;
import com.sun.xacml.attr.TimeAttribute;

import java.util.List;

/**
 * urn:oasis:names:tc:xacml:2.0:function:time-in-range: true when the first time lies in the
 * range from the second to the third, both inclusive. When the upper bound is before the lower
 * one, the range runs past midnight.
 */
public class TimeInRangeFunction extends FunctionBase {

    public static final String NAME = "urn:oasis:names:tc:xacml:2.0:function:time-in-range";

    public TimeInRangeFunction() {
        super(NAME, 0, TimeAttribute.identifier, false, 3, BooleanAttribute.identifier, false);
    }

    public EvaluationResult evaluate(List inputs, EvaluationCtx context) {
        AttributeValue[] args = new AttributeValue[3];
        EvaluationResult result = evalArgs(inputs, context, args);
        if (result != null)
            return result;
        long time = ((TimeAttribute) args[0]).getMilliseconds();
        long lower = ((TimeAttribute) args[1]).getMilliseconds();
        long upper = ((TimeAttribute) args[2]).getMilliseconds();
        if (lower <= upper)
            return EvaluationResult.getInstance(lower <= time && time <= upper);
        return EvaluationResult.getInstance(time >= lower || time <= upper);
    }
}
