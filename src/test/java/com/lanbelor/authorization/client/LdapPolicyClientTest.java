/*
 * Tests LdapPolicyClient against the test directory server, which setUp resets before each test.
 * Entries are seeded through PolicyManager.getPolicyTemplateFor and inspected directly through the
 * server. The tests cover the modification check on template writes, reading a module's default
 * entry, building the policy list, and printing from main.
 */
package com.lanbelor.authorization.client;

import static com.lanbelor.ldap.TestDirectory.roleDN;
import static com.lanbelor.ldap.TestDirectory.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.ldap.TestDirectory;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.sun.xacml.AbstractPolicy;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

public class LdapPolicyClientTest {

    private static final String MODULE = "TransactionBroker";

    private LdapPolicyClient client;

    @Before
    public void setUp() throws Exception {
        TestDirectory.reset();
        // The client is built on the JVM-wide connection that LdapConnectionClient reads from
        // ldap.properties.
        client = new LdapPolicyClient(LdapConnectionClient.getInstance().getLdapConnection());
    }

    @Test
    public void concurrencyCheckRefusesATemplateReadBeforeAnotherWrite() throws Exception {
        new PolicyManager().getPolicyTemplateFor(MODULE, "Administrator");
        // Both reads happen before any write, so stale and fresh carry the same modification
        // state.
        PolicyTemplate stale = client.getPolicyTemplateForRole(MODULE, "Administrator");
        PolicyTemplate fresh = client.getPolicyTemplateForRole(MODULE, "Administrator");
        assertNotNull(stale.getModifyTimestamp());
        // The pauses keep consecutive writes apart in time, so that each write changes the stored
        // modifyTimestamp.
        Thread.sleep(20);

        // The returned template carries the entry's state after this write, and the later write
        // relies on that state.
        PolicyTemplate written = client.writePolicyTemplateForRole(MODULE, "Administrator", fresh, true);
        Thread.sleep(20);
        try {
            // stale still holds the state from before the write above, so the client must refuse
            // it with ConcurrentModificationException.
            client.writePolicyTemplateForRole(MODULE, "Administrator", stale, true);
            fail("a template read before another write was accepted");
        } catch (ConcurrentModificationException expected) {
        }
        // A template returned by the last successful write passes the check.
        client.writePolicyTemplateForRole(MODULE, "Administrator", written, true);

        // A role entry that stores no template yet takes the write.
        assertNull(client.getPolicyTemplateForRole(MODULE, "Clerk"));
        client.writePolicyTemplateForRole(MODULE, "Clerk", written, true);
        assertNotNull(client.getPolicyTemplateForRole(MODULE, "Clerk"));
    }

    @Test
    public void defaultTemplateIsReadFromTheModulesDefaultEntry() throws Exception {
        new PolicyManager().getPolicyTemplateFor(MODULE, "default");

        PolicyTemplate template = client.getDefaultPolicyTemplateForModule(MODULE);

        // The default template is identified by the default entry's DN and carries no role.
        assertEquals(roleDN(MODULE, "default"), template.getDN());
        assertNull(template.getRole());
        assertTrue(template.toString().contains("patient-record"));
    }

    @Test
    public void policyListParsesStoredPoliciesAndGeneratesMissingOnes() throws Exception {
        PolicyManager manager = new PolicyManager();
        // Four entries are seeded, the default one included.
        for (String role : new String[] { "default", "Nurse", "Physician", "Clerk" }) {
            manager.getPolicyTemplateFor(MODULE, role);
        }
        for (String role : new String[] { "Nurse", "Physician" }) {
            // Deleting the stored XACML policy from two roles makes the client generate those
            // policies again.
            server().modify(roleDN(MODULE, role), new Modification(ModificationType.DELETE, "tianiXacmlPolicy"));
        }

        AbstractPolicy[] policies = client.getPolicyListForModule(MODULE);

        // Three policies come back for the four seeded entries, and afterwards both emptied
        // entries hold a stored policy again.
        assertEquals(3, policies.length);
        for (String role : new String[] { "Nurse", "Physician" }) {
            assertTrue(role, server().getEntry(roleDN(MODULE, role)).hasAttribute("tianiXacmlPolicy"));
        }
    }

    @Test
    public void mainPrintsTheStoredTemplate() throws Exception {
        new PolicyManager().getPolicyTemplateFor(MODULE, "Lokaler Administrator");
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true, "UTF-8"));
        try {
            // main runs with no arguments while its console output is captured; the stream is
            // restored in finally.
            LdapPolicyClient.main(new String[0]);
        } finally {
            System.setOut(out);
        }
        assertTrue(buffer.toString("UTF-8").contains("<entry name=\"patient-record\""));
    }
}
