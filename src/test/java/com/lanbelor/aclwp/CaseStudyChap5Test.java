/*
 * Runs CaseStudyChap5 as a JUnit class after placing a policy file and a request file where it
 * reads them. It then checks the captured console output for the printed request followed by a
 * Deny response.
 */
package com.lanbelor.aclwp;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.JUnitCore;

public class CaseStudyChap5Test {

    /**
     * The target matches every subject, resource and action, and the only rule denies, so under
     * first-applicable any request evaluates to Deny.
     */
    private static final String POLICY = "<Policy xmlns='urn:oasis:names:tc:xacml:1.0:policy' PolicyId='deny-all'"
            + " RuleCombiningAlgId='urn:oasis:names:tc:xacml:1.0:rule-combining-algorithm:first-applicable'>"
            + "<Target><Subjects><AnySubject/></Subjects><Resources><AnyResource/></Resources><Actions><AnyAction/></Actions></Target>"
            + "<Rule RuleId='deny' Effect='Deny'/></Policy>";

    /**
     * The request's only attribute is a string resource-id with the value chart, which the output
     * check looks for.
     */
    private static final String REQUEST = "<Request xmlns='urn:oasis:names:tc:xacml:1.0:context'><Subject/><Resource>"
            + "<Attribute AttributeId='urn:oasis:names:tc:xacml:1.0:resource:resource-id'"
            + " DataType='http://www.w3.org/2001/XMLSchema#string'><AttributeValue>chart</AttributeValue></Attribute>"
            + "</Resource><Action/><Environment/></Request>";

    @Test
    public void evaluatesTheRequestFileAgainstThePolicyFile() throws Exception {
        File dir = new File("/Users/jdoe");
        // mkdirs reports true only when it created the directory, and only then does the cleanup
        // remove that directory and its parent.
        boolean made = dir.mkdirs();
        File policy = new File(dir, "polem.xml");
        File request = new File(dir, "reqem.xml");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            Files.write(policy.toPath(), POLICY.getBytes("UTF-8"));
            Files.write(request.toPath(), REQUEST.getBytes("UTF-8"));
            System.setOut(new PrintStream(buffer, true, "UTF-8"));
            // The run's own result is ignored, so its failures show only as missing or different
            // output.
            JUnitCore.runClasses(CaseStudyChap5.class);
        } finally {
            // Restoring the stream in finally keeps later output on the console even if the run
            // throws.
            System.setOut(out);
            policy.delete();
            request.delete();
            if (made) {
                dir.delete();
                dir.getParentFile().delete();
            }
        }
        String printed = buffer.toString("UTF-8");
        // (?s) lets .* span lines, and the pattern requires the request, then the response banner,
        // then the Deny decision, in that order.
        assertTrue(printed, printed.matches("(?s).*<Request>.*chart.*\\*\\*\\* RESPONSE \\*\\*\\*.*<Decision>Deny</Decision>.*"));
    }
}
