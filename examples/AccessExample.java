/*
 * The library's example, kept out of the main artifact and run by the README's command against
 * the local directory: it stores TransactionBroker's template for a role through PolicyManager,
 * then asks a PolicyRequestContext for a permitted and a refused resource/action pair of it.
 */
import com.lanbelor.authorization.manager.PolicyManager;
import com.lanbelor.authorization.xacml.PolicyRequestContext;

public class AccessExample {

    public static void main(String[] args) throws Exception {
        String module = "TransactionBroker";
        String role = "Lokaler Administrator";
        // Stores the role's template before the context is built; the returned template is not
        // used here.
        new PolicyManager().getPolicyTemplateFor(module, role);

        PolicyRequestContext context = new PolicyRequestContext(module, "jdoe", null, role);
        // The first check is expected to print true and the second false.
        System.out.println(role + " may read patient-record: " + context.hasAccessTo("patient-record", "read", null));
        System.out.println(role + " may update patient-record: " + context.hasAccessTo("patient-record", "update", null));
    }
}
