/*
 * Checks access decisions made by PolicyRequestContext from policies stored in the directory.
 * setUp resets the directory, lets the default Administrator template be created, and writes a
 * Scheduler role whose template grants read on five resources, each under a different condition.
 * Tests ask either through hasAccessTo with a resource, an action and environment values, or
 * through evaluate with attributes built by the creator classes. They cover role switching, the
 * edges of date, time and dateTime ranges, list membership, subject typing by user name, and a
 * required role.
 */
package com.lanbelor.authorization.xacml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.exception.AttributeValueException;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.authorization.xacml.creator.ActionCreator;
import com.lanbelor.authorization.xacml.creator.EnvironmentCreator;
import com.lanbelor.authorization.xacml.creator.ResourceCreator;
import com.lanbelor.authorization.xacml.creator.SubjectCreator;
import com.lanbelor.ldap.TestDirectory;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.sun.xacml.attr.RFC822NameAttribute;
import com.sun.xacml.attr.StringAttribute;
import com.sun.xacml.ctx.Attribute;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

public class PolicyRequestContextTest {

    private static final String MODULE = "TransactionBroker";

    /**
     * Five entries each grant read: a date range over one year, a day shift, a night shift whose
     * end is before its start, a dateTime window in June, and a list of wards A and B under the
     * key urn:ward.
     */
    private static final String CONDITIONS = "<configuration><configurationNode>"
            + "<entry name='dates'><checkBox key='read' value='true'/><dateRange value='2026-01-01' value2='2026-12-31'/></entry>"
            + "<entry name='day-shift'><checkBox key='read' value='true'/><timeRange value='08:00:00' value2='17:00:00'/></entry>"
            + "<entry name='night-shift'><checkBox key='read' value='true'/><timeRange value='22:00:00' value2='06:00:00'/></entry>"
            + "<entry name='june'><checkBox key='read' value='true'/>"
            + "<dateTimeRange value='2026-06-01T08:00:00' value2='2026-06-30T18:00:00'/></entry>"
            + "<entry name='wards'><checkBox key='read' value='true'/><list key='urn:ward'><item value='A'/><item value='B'/></list></entry>"
            + "</configurationNode></configuration>";

    private final EnvironmentCreator environment = new EnvironmentCreator();

    @Before
    public void setUp() throws Exception {
        TestDirectory.reset();
        PolicyManager manager = new PolicyManager();
        manager.getPolicyTemplateFor(MODULE, "Administrator");
        // The Scheduler template is stored directly from this XML, not built from defaults.
        manager.writePolicy(new PolicyTemplate("Scheduler", MODULE, null, null, CONDITIONS), false);
    }

    @Test
    public void decisionsFollowTheRolesTemplate() throws Exception {
        // Per the assertions, the default Administrator template permits only read on
        // patient-record; a null resource or action gives a denial rather than an exception.
        PolicyRequestContext context = new PolicyRequestContext(MODULE, "jdoe", null, "Administrator");

        assertTrue(context.hasAccessTo("patient-record", "read", null));
        assertFalse(context.hasAccessTo("patient-record", "update", null));
        assertFalse(context.hasAccessTo("patient-record", "delete", null));
        assertFalse(context.hasAccessTo("patient-archive", "read", null));
        assertFalse(context.hasAccessTo(null, "read", null));
        assertFalse(context.hasAccessTo("patient-record", null, null));
    }

    @Test
    public void changeUserSwitchesTheRole() throws Exception {
        // Setup writes no template for the Porter role, so the first request is denied; changeUser
        // then moves the same context to Administrator.
        PolicyRequestContext context = new PolicyRequestContext(LdapConnectionClient.getInstance().getLdapConnection(),
                MODULE, "jdoe@example.com", "staff", "Porter");
        assertFalse(context.hasAccessTo("patient-record", "read", null));

        context.changeUser(MODULE, "jdoe", null, "Administrator");
        assertTrue(context.hasAccessTo("patient-record", "read", null));
    }

    /**
     * Sends one anyURI resource, the read action and a single environment attribute, so each
     * condition is tested alone.
     */
    private boolean read(PolicyRequestContext context, String resource, Attribute environmentAttribute) {
        return context.evaluate(new ResourceCreator().createAnyURIResource(resource), new ActionCreator().createAction("read"),
                new Attribute[] { environmentAttribute });
    }

    @Test
    public void conditionsHonourTheirRanges() throws Exception {
        PolicyRequestContext context = new PolicyRequestContext(MODULE, "jdoe", null, "Scheduler");
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // The date range is inclusive and compares the date only, so 23:30 on the last day passes
        // and the next day fails.
        assertTrue(read(context, "dates", environment.createDateEnvironment(format.parse("2026-12-31 23:30"))));
        assertFalse(read(context, "dates", environment.createDateEnvironment(format.parse("2027-01-01 00:30"))));

        // 08:00 sits on the inclusive lower bound; 17:30 is past the 17:00 end.
        assertTrue(read(context, "day-shift", environment.createTimeEnvironment(format.parse("2026-03-01 08:00"))));
        assertFalse(read(context, "day-shift", environment.createTimeEnvironment(format.parse("2026-03-01 17:30"))));
        // With 22:00 after 06:00 the time-in-range check wraps past midnight: 23:00 is after the
        // start and 05:00 before the end, while 12:00 is neither.
        assertTrue(read(context, "night-shift", environment.createTimeEnvironment(format.parse("2026-03-01 23:00"))));
        assertTrue(read(context, "night-shift", environment.createTimeEnvironment(format.parse("2026-03-01 05:00"))));
        assertFalse(read(context, "night-shift", environment.createTimeEnvironment(format.parse("2026-03-01 12:00"))));

        // The 18:00 end is inclusive: 17:59 on the last day passes and 18:01 fails.
        assertTrue(read(context, "june", environment.createDateTimeEnvironment(format.parse("2026-06-30 17:59"))));
        assertFalse(read(context, "june", environment.createDateTimeEnvironment(format.parse("2026-06-30 18:01"))));

        // Ward B is in the list and C is not; an empty environment list supplies no ward, so it is
        // denied.
        assertTrue(context.hasAccessTo("wards", "read", Arrays.asList(new PolicyEnvironment("urn:ward", "B"))));
        assertFalse(context.hasAccessTo("wards", "read", Arrays.asList(new PolicyEnvironment("urn:ward", "C"))));
        assertFalse(context.hasAccessTo("wards", "read", Collections.<PolicyEnvironment>emptyList()));
    }

    @Test
    public void userNamesWithAtAreRfc822SubjectsAndARoleIsRequired() throws Exception {
        // A name containing @ becomes an RFC822 name under the standard subject-id; a plain name
        // becomes a string under the id "user".
        Attribute mail = new SubjectCreator().createUserSubject("jdoe@example.com");
        assertEquals("urn:oasis:names:tc:xacml:1.0:subject:subject-id", mail.getId().toString());
        assertTrue(mail.getValue() instanceof RFC822NameAttribute);
        Attribute plain = new SubjectCreator().createUserSubject("jdoe");
        assertEquals("user", plain.getId().toString());
        assertTrue(plain.getValue() instanceof StringAttribute);

        try {
            // A null role is refused by the constructor with AttributeValueException.
            new PolicyRequestContext(MODULE, "jdoe", null, null);
            throw new AssertionError("a null role was accepted");
        } catch (AttributeValueException expected) {
        }
    }
}
