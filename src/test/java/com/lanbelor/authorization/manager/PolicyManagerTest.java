/*
 * Exercises PolicyManager against the in-memory LDAP directory, which is emptied back to its base
 * LDIF before every test. Two helpers bypass the manager and read a role entry straight from the
 * server: the stored template decoded as UTF-8, and the entry's modifyTimestamp, which tests
 * compare to tell whether a call wrote anything. One manager keeps returning the template it
 * cached, so tests that need what the directory holds now use a new PolicyManager. The tests cover
 * first-use creation, merging of defaults, the cache, bulk and single writes, listing and removing
 * roles, and a connection made without credentials.
 */
package com.lanbelor.authorization.manager;

import static com.lanbelor.ldap.TestDirectory.roleDN;
import static com.lanbelor.ldap.TestDirectory.server;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.ldap.TestDirectory;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.unboundid.ldap.sdk.Modification;
import com.unboundid.ldap.sdk.ModificationType;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Element;

public class PolicyManagerTest {

    /**
     * Every role entry checked here lives under this module's unit, at the DN that roleDN builds
     * as cn=role,ou=module under the authorization roles container.
     */
    private static final String MODULE = "TransactionBroker";

    @Before
    public void setUp() throws Exception {
        // The re-import replaces all entries, so roles written by one test never reach the next;
        // the first call also starts the server.
        TestDirectory.reset();
    }

    /**
     * Reads the stored bytes directly so assertions see what reached the directory, not what a
     * manager holds in memory.
     */
    private static String storedTemplate(String role) throws Exception {
        return new String(server().getEntry(roleDN(MODULE, role)).getAttributeValueBytes("tianiPolicyTemplate"), "UTF-8");
    }

    private static String modifyTimestamp(String role) throws Exception {
        // modifyTimestamp is operational, and LDAP returns such attributes only when a search
        // names them, so it is requested explicitly.
        return server().getEntry(roleDN(MODULE, role), "modifyTimestamp").getAttributeValue("modifyTimestamp");
    }

    @Test
    public void firstGetBuildsTreeAndStoresDefaultSecondReadsIt() throws Exception {
        // No role entry exists yet, so the template comes from defaults: its DN is null while the
        // entry, its policy and its template are written.
        PolicyTemplate first = new PolicyManager().getPolicyTemplateFor(MODULE, "Administrator");

        // The first call also creates the other module's unit under the roles container, not only
        // the requested module's entry.
        assertNotNull(server().getEntry("ou=SpiritEHR,ou=authorization roles,cn=IHE-ITI-PWP,dc=example,dc=com"));
        assertTrue(server().getEntry(roleDN(MODULE, "Administrator")).hasAttribute("tianiXacmlPolicy"));
        assertTrue(storedTemplate("Administrator").contains("patient-record"));
        assertEquals(null, first.getDN());

        // A second manager finds the stored entry, so this template carries that entry's DN and
        // role.
        PolicyTemplate second = new PolicyManager().getPolicyTemplateFor(MODULE, "Administrator");
        assertEquals(roleDN(MODULE, "Administrator"), second.getDN());
        assertEquals("Administrator", second.getRole());
    }

    @Test
    public void mergeWritesOnlyWhenDefaultsAddSomething() throws Exception {
        PolicyManager manager = new PolicyManager();
        PolicyTemplate stored = manager.getPolicyTemplateFor(MODULE, "Administrator");
        String written = modifyTimestamp("Administrator");
        // The pause puts any later write at a later moment, so an equal timestamp afterwards means
        // the read wrote nothing.
        Thread.sleep(20);
        new PolicyManager().getPolicyTemplateFor(MODULE, "Administrator");
        assertEquals(written, modifyTimestamp("Administrator"));

        // Drop one entry from the stored template: the next read adds it back and writes.
        Element entry = (Element) stored.getDocument().getElementsByTagName("entry").item(0);
        // The detached element keeps its uid attribute, so the test can still look that uid up
        // after the write.
        entry.getParentNode().removeChild(entry);
        manager.writePolicy(stored, false);
        assertFalse(storedTemplate("Administrator").contains(entry.getAttribute("uid")));
        String reduced = modifyTimestamp("Administrator");
        Thread.sleep(20);

        // The fresh manager reads the reduced template, adds the missing default entry back and
        // writes, so the uid returns in both the result and the directory and the timestamp moves.
        PolicyTemplate merged = new PolicyManager().getPolicyTemplateFor(MODULE, "Administrator");
        assertTrue(merged.toString().contains(entry.getAttribute("uid")));
        assertTrue(storedTemplate("Administrator").contains(entry.getAttribute("uid")));
        assertNotEquals(reduced, modifyTimestamp("Administrator"));
    }

    @Test
    public void getReturnsTheCachedTemplateAndReloadReadsAfresh() throws Exception {
        PolicyManager manager = new PolicyManager();
        PolicyTemplate cached = manager.getPolicyTemplateFor(MODULE, "Administrator");

        // The second manager has its own cache, so its write changes the directory but not the
        // object the first manager holds.
        PolicyManager other = new PolicyManager();
        PolicyTemplate changed = other.getPolicyTemplateFor(MODULE, "Administrator");
        changed.getDocument().getDocumentElement().setAttribute("name", "changed");
        other.writePolicy(changed, false);

        // Get still returns the cached object even though the directory now differs; only reload
        // reads the entry again, and it also replaces the cached object.
        assertSame(cached, manager.getPolicyTemplateFor(MODULE, "Administrator"));
        PolicyTemplate reloaded = manager.reloadPolicyTemplateFor(MODULE, "Administrator");
        assertEquals("changed", reloaded.getDocument().getDocumentElement().getAttribute("name"));
        assertSame(reloaded, manager.getPolicyTemplateFor(MODULE, "Administrator"));
    }

    @Test
    public void writeAllPoliciesAndWritePolicyStoreEveryRole() throws Exception {
        PolicyManager manager = new PolicyManager();
        for (String role : new String[] { "Nurse", "Physician", "Clerk" }) {
            // Each template comes from a new manager with a null role and is then renamed, so the
            // four roles share the same default content.
            PolicyTemplate template = new PolicyManager().getPolicyTemplateFor(MODULE, null);
            template.setRole(role);
            manager.setPolicyTemplateFor(MODULE, role, template);
        }
        // Writes every template set on this manager, here the three roles; Porter is written alone
        // through writePolicy.
        manager.writeAllPolicies(false);
        PolicyTemplate single = new PolicyManager().getPolicyTemplateFor(MODULE, null);
        single.setRole("Porter");
        manager.writePolicy(single, false);

        for (String role : new String[] { "Nurse", "Physician", "Clerk", "Porter" }) {
            String xacml = new String(server().getEntry(roleDN(MODULE, role)).getAttributeValueBytes("tianiXacmlPolicy"), "UTF-8");
            // The generated policy id ends in module:role, so a match shows each entry got a
            // policy built for its own role.
            assertTrue(role, xacml.contains("policyid:" + MODULE + ":" + role));
            assertTrue(role, storedTemplate(role).contains("patient-record"));
        }
    }

    @Test
    public void listsModulesRolesAndOccupantsAndRemovesRoles() throws Exception {
        PolicyManager manager = new PolicyManager();
        manager.getPolicyTemplateFor(MODULE, "Administrator");
        manager.getPolicyTemplateFor(MODULE, "Nurse");
        // Occupants are added on the server directly, since the test only reads them through the
        // manager.
        server().modify(roleDN(MODULE, "Nurse"), new Modification(ModificationType.ADD, "roleOccupant",
                "cn=Ann,dc=example,dc=com", "cn=Bob,dc=example,dc=com"));

        // Results are sorted before comparing because the directory gives no order.
        String[] modules = manager.getPolicyModuleList();
        Arrays.sort(modules);
        // Two modules: the one asked for and the other unit created alongside it on first use.
        assertArrayEquals(new String[] { "SpiritEHR", MODULE }, modules);
        String[] roles = manager.getModuleRoleList(MODULE);
        Arrays.sort(roles);
        assertArrayEquals(new String[] { "Administrator", "Nurse" }, roles);
        String[] occupants = manager.getRoleOccupants(MODULE, "Nurse");
        Arrays.sort(occupants);
        assertArrayEquals(new String[] { "cn=Ann,dc=example,dc=com", "cn=Bob,dc=example,dc=com" }, occupants);
        // A role without occupants yields an empty array rather than null.
        assertEquals(0, manager.getRoleOccupants(MODULE, "Administrator").length);

        manager.removePolicyTemplateRole(MODULE, "Nurse");
        assertArrayEquals(new String[] { "Administrator" }, manager.getModuleRoleList(MODULE));
    }

    @Test
    public void connectionWithoutAuthenticationGetsNoModules() throws Exception {
        // The role tree is written first through the default connection, so the modules exist when
        // the anonymous connection asks.
        new PolicyManager().getPolicyTemplateFor(MODULE, "Administrator");
        // Null bind DN and password make this connection unauthenticated.
        LdapConnection anonymous = new LdapConnection(TestDirectory.url(), "dc=example,dc=com", null, null);
        assertEquals(0, new PolicyManager(anonymous).getPolicyModuleList().length);
    }
}
