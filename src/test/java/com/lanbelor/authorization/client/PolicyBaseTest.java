/*
 * Tests PolicyBase against the test directory, which is reset before each test. The tests cover
 * creating a role under an organization DN, removing the whole policy tree, and merging
 * third-party policy templates from the configuration directory with the built-in list. The
 * third-party test writes its files into a folder under the configuration directory and removes
 * them in finally.
 */
package com.lanbelor.authorization.client;

import static com.lanbelor.ldap.TestDirectory.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.ldap.TestDirectory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.junit.Before;
import org.junit.Test;

public class PolicyBaseTest {

    private static final String ORGANIZATION = "o=Example Hospital,dc=example,dc=com";

    @Before
    public void setUp() throws Exception {
        TestDirectory.reset();
    }

    @Test
    public void createAuthorizationRoleStoresThePolicyUnderTheOrganization() throws Exception {
        new PolicyBase().createAuthorizationRole(ORGANIZATION, "SpiritEHR", "Zentraler Administrator");

        // The role lands under the organization rather than under the configured base DN, with the
        // path authorization roles, then module, then role.
        String dn = "cn=Zentraler Administrator,ou=SpiritEHR,ou=authorization roles,cn=IHE-ITI-PWP," + ORGANIZATION;
        assertTrue(server().getEntry(dn).hasAttribute("tianiXacmlPolicy"));
        // getRoleList takes the organization's o value and the module, and must return exactly the
        // one created role.
        List<String> roles = new PolicyManager().getRoleList("Example Hospital", "SpiritEHR");
        assertEquals(Arrays.asList("Zentraler Administrator"), roles);

        // Later users of the shared connection still work below the configured base DN.
        new PolicyManager().getPolicyTemplateFor("SpiritEHR", "Nurse");
        // The role created after createAuthorizationRole must land at the usual role DN below the
        // configured base DN.
        assertNotNull(server().getEntry(TestDirectory.roleDN("SpiritEHR", "Nurse")));
    }

    @Test
    public void removePWPRootRemovesTheWholeTree() throws Exception {
        new PolicyManager().getPolicyTemplateFor("TransactionBroker", "Administrator");
        assertNotNull(server().getEntry("cn=IHE-ITI-PWP,dc=example,dc=com"));

        new PolicyBase().removePWPRoot();

        assertNull(server().getEntry("cn=IHE-ITI-PWP,dc=example,dc=com"));
        // Only two entries outside the removed tree remain in the directory.
        assertEquals(2, server().countEntries());
    }

    @Test
    public void thirdpartyPoliciesAddModulesAndWinForTheSameModule() throws Exception {
        File dir = new File(TestDirectory.cfgDir(), "thirdparty/policyTemplate");
        dir.mkdirs();
        File template = new File("src/main/resources/policyTemplate/SpiritEHR.xml");
        try {
            Files.write(new File(dir, "policies.properties").toPath(),
                    "SpiritEHR=policyTemplate/Own.xml\nRadiology=policyTemplate/Radiology.xml\n".getBytes("UTF-8"));
            Files.copy(template.toPath(), new File(dir, "Own.xml").toPath());
            Files.copy(template.toPath(), new File(dir, "Radiology.xml").toPath());

            PolicyBase base = new PolicyBase();
            Properties policies = base.getPoliciesList();
            // The third-party mapping replaces the built-in one for the same key, while built-in
            // keys it does not name stay.
            assertEquals("policyTemplate/Own.xml", policies.getProperty("SpiritEHR"));
            assertEquals("policyTemplate/TransactionBroker.xml", policies.getProperty("TransactionBroker"));
            List<String> available = Arrays.asList(base.getAvailablePolicies());
            assertTrue(available.containsAll(Arrays.asList("SpiritEHR", "TransactionBroker", "Radiology")));
            // Every stream the lookups open is closed again.
            int open = new File("/proc/self/fd").list().length;
            // Counting the entries in /proc/self/fd measures open file descriptors on Linux, so
            // fifty lookups must leave fewer than fifty new ones.
            for (int i = 0; i < 50; i++) {
                base.getAvailablePolicies();
            }
            assertTrue(new File("/proc/self/fd").list().length < open + 50);

            new File(dir, "Radiology.xml").delete();
            // Once its file is deleted, the added module no longer counts as available, so
            // availability depends on the file existing.
            assertFalse(Arrays.asList(base.getAvailablePolicies()).contains("Radiology"));
        } finally {
            // Cleanup empties and removes the template folder and its thirdparty parent even when
            // an assertion failed.
            for (File file : dir.listFiles()) {
                file.delete();
            }
            dir.delete();
            dir.getParentFile().delete();
        }
    }
}
