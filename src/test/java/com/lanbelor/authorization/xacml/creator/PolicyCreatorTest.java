/*
 * Turns policy templates into XACML policies, serializes them and reads them back with the
 * engine's PolicyReader, so each test checks that the engine accepts the output and what rules it
 * holds. TEMPLATE covers every kind of widget: checkbox and radio button grants, typed value
 * fields, date, time and dateTime ranges, a list, a nested node whose entry names its resource
 * through an attribute, and raw xacml fragments on a node and on a checkbox. Helpers produce the
 * serialized text and the rule ids in policy order. Further tests cover ranges whose xacml the
 * template already holds, the ResourceTarget and explicit-resource overloads, and main, which
 * reads from a fixed path.
 */
package com.lanbelor.authorization.xacml.creator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.Rule;
import com.sun.xacml.support.finder.PolicyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.w3c.dom.Document;

public class PolicyCreatorTest {

    /**
     * An action match on the string "print" against action-id, placed inside the print checkbox's
     * xacml.
     */
    private static final String ACTION = "<ActionMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:string-equal'>"
            + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#string'>print</AttributeValue>"
            + "<ActionAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:action:action-id'"
            + " DataType='http://www.w3.org/2001/XMLSchema#string'/></ActionMatch>";

    /**
     * The nested entry is named "ignored" but carries xacml-resource urn:ward; the second node
     * adds a Rule with id "printing" targeting the printer resource, and a print checkbox set to
     * false with its own Action xacml.
     */
    private static final String TEMPLATE = "<configuration><configurationNode>"
            + "<entry name='chart'><checkBox key='read' value='true'/><radioButton key='update' value='false'/>"
            + "<textField type='string' value='chart-text'/><passwordField type='integer' value='7'/>"
            + "<comboBox type='boolean' value='true'/><slider type='double' value='1.5'/></entry>"
            + "<configurationNode><entry xacml-resource='urn:ward' name='ignored'><checkBox key='enter' value='true'/>"
            + "<dateRange value='2026-01-01' value2='2026-12-31'/><timeRange value='22:00:00' value2='06:00:00'/>"
            + "<dateTimeRange value='2026-01-01T00:00:00' value2='2026-01-02T00:00:00'/>"
            + "<list key='urn:ward'><item value='A'/></list></entry></configurationNode>"
            + "</configurationNode><configurationNode><xacml><Rule RuleId='printing' Effect='Permit'/>"
            + "<Resources><Resource><ResourceMatch MatchId='urn:oasis:names:tc:xacml:1.0:function:anyURI-equal'>"
            + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#anyURI'>printer</AttributeValue>"
            + "<ResourceAttributeDesignator AttributeId='urn:oasis:names:tc:xacml:1.0:resource:resource-id'"
            + " DataType='http://www.w3.org/2001/XMLSchema#anyURI'/></ResourceMatch></Resource></Resources></xacml>"
            + "<entry><checkBox key='print' value='false'><xacml><Action>" + ACTION + "</Action></xacml></checkBox></entry>"
            + "</configurationNode></configuration>";

    private static String text(Document document) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        new XmlSerializer().serialize(document, out);
        return out.toString("UTF-8");
    }

    private static List<String> ruleIds(String xml) throws Exception {
        // Reading the policy back checks the engine can parse it; each child is cast to Rule, so a
        // policy set would fail here.
        AbstractPolicy policy = new PolicyReader(null, null).readPolicy(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        List<String> ids = new ArrayList<String>();
        for (Object rule : policy.getChildren()) {
            ids.add(((Rule) rule).getId().toString());
        }
        return ids;
    }

    @Test
    public void templateBecomesAPolicyTheEngineReads() throws Exception {
        PolicyCreator creator = new PolicyCreator();
        String xml = text(creator.createPolicy("Ward", "staff", "Night Nurse",
                new PolicyTemplate("Night Nurse", "Ward", null, null, TEMPLATE)));

        // The space is removed from the role in the policy id: "Night Nurse" becomes NightNurse
        // after Ward.
        assertTrue(xml.contains("PolicyId=\"urn:oasis:names:tc:xacml:2.0:example:policyid:Ward:NightNurse\""));
        // The subject match holds the group "staff" under AttributeId group followed by the role
        // under AttributeId role.
        assertTrue(xml.matches("(?s).*<Subject><SubjectMatch.*>staff<.*AttributeId=\"group\".*>Night Nurse<.*AttributeId=\"role\".*"));
        // An action set to false appears as NO: followed by its key, as for update here and for
        // print below.
        assertTrue(xml.contains(">NO:update<"));
        for (String value : new String[] { ">chart-text<", ">7<", ">true<", ">1.5<", ">NO:print<", ">printer<",
                "date-greater-than-or-equal", "time-in-range", "dateTime-less-than-or-equal", "string-at-least-one-member-of" }) {
            assertTrue(value, xml.contains(value));
        }
        // Rules follow template order: the chart entry, the nested entry named by its
        // xacml-resource attribute rather than its name, the printing rule with its print action,
        // then the closing DenyAllOthers.
        assertEquals(java.util.Arrays.asList("chart:update", "urn:ward:enter", "printing:print", "DenyAllOthers"), ruleIds(xml));
        // A second policy through the same creator.
        assertEquals(java.util.Arrays.asList("a", "b", "DenyAllOthers"), ruleIds(text(creator.createPolicy("Ward", null, "Porter",
                new ResourceTarget[] { new ResourceTarget("a", new String[] { "read" }), new ResourceTarget("b", new String[0]) }))));
        // An explicit resource with two actions gives one rule, and its value is typed as a string
        // rather than anyURI.
        String explicit = text(creator.createPolicy("Ward", null, "Porter", "c", new String[] { "read", "write" }));
        assertEquals(java.util.Arrays.asList("c", "DenyAllOthers"), ruleIds(explicit));
        assertTrue(explicit, explicit.contains("XMLSchema#string\">c</AttributeValue>"));
    }

    /**
     * A range entry's xacml in the shape PolicyCreator generates: comparisons wrapping one-and-only
     * Applies.
     */
    private static String range(String type, String from, String to) {
        // Opens a one-and-only Apply over the current-type environment designator, then adds the
        // placeholder value and closes the enclosing comparison, so each comparison below gets its
        // designator and its "old" bound.
        String only = "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:" + type + "-one-and-only'>"
                + "<EnvironmentAttributeDesignator DataType='http://www.w3.org/2001/XMLSchema#" + type
                + "' AttributeId='urn:oasis:names:tc:xacml:1.0:environment:current-" + type + "'/></Apply>"
                + "<AttributeValue DataType='http://www.w3.org/2001/XMLSchema#" + type + "'>old</AttributeValue></Apply>";
        return "<" + type + "Range value='" + from + "' value2='" + to + "'><xacml>"
                + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:and'>"
                + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:" + type + "-greater-than-or-equal'>" + only
                + "<Apply FunctionId='urn:oasis:names:tc:xacml:1.0:function:" + type + "-less-than-or-equal'>" + only
                + "</Apply></xacml></" + type + "Range>";
    }

    @Test
    public void templateXacmlTakesTheEntryValuesAndTheSubjectMatches() throws Exception {
        // The template's root xacml carries AnySubject, which the generated policy must replace
        // with a real subject match.
        String template = "<configuration><xacml><Subjects><AnySubject/></Subjects></xacml><configurationNode>"
                + "<entry name='chart'><checkBox key='read' value='true'/>" + range("date", "2026-01-01", "2026-12-31")
                + range("dateTime", "2026-01-01T00:00:00", "2026-01-02T00:00:00") + "</entry></configurationNode></configuration>";

        String xml = text(new PolicyCreator().createPolicy("Ward", "staff", "Night Nurse",
                new PolicyTemplate("Night Nurse", "Ward", null, null, template)));

        for (String value : new String[] { ">2026-01-01<", ">2026-12-31<", ">2026-01-01T00:00:00<", ">2026-01-02T00:00:00<" }) {
            assertTrue(value, xml.contains(value));
        }
        // Every "old" placeholder is replaced by the range bounds from the element's attributes,
        // and AnySubject is gone.
        assertFalse(xml.contains(">old<") || xml.contains("AnySubject"));
        assertTrue(xml.matches("(?s).*<Subject><SubjectMatch.*>staff<.*>Night Nurse<.*"));
        // The chart entry grants only read, so the policy has one rule plus DenyAllOthers.
        assertEquals(java.util.Arrays.asList("chart:read", "DenyAllOthers"), ruleIds(xml));
    }

    @Test
    public void mainReadsTheNamedFileAndWritesThePolicy() throws Exception {
        // main reads this fixed path, so the test copies the bundled template there and deletes
        // both files in the finally block.
        File template = new File("E:\\development\\projects\\LandaNia\\src\\policyTemplate\\SpiritEHR.xml");
        File policy = new File("c:SpiritEHR.xml");
        try {
            Files.copy(new File("src/main/resources/policyTemplate/SpiritEHR.xml").toPath(), template.toPath());
            PolicyCreator.main(new String[0]);
            byte[] written = Files.readAllBytes(policy.toPath());
            // A delete rule on health-record shows the policy was built from the copied template.
            assertTrue(ruleIds(new String(written, "UTF-8")).contains("health-record:delete"));
        } finally {
            template.delete();
            policy.delete();
        }
    }
}
