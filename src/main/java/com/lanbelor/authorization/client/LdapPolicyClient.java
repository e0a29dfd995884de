/*
 * Reads and writes per-role policy templates and XACML policies, stored as binary attributes on
 * LDAP organizationalRole entries under a module's authorization root. Each public operation opens
 * its own LdapContext through openConnection and closes it in a finally block, so no connection is
 * shared between calls. Writing a template first builds the XACML Document from it with the
 * PolicyCreator and then replaces both stored attributes together. Listing a module's policies
 * generates and stores the XACML for any role entry that has only a template. Template reads copy
 * entryCSN, modifiersName and modifyTimestamp onto the result, so a later write can compare
 * timestamps.
 */
package com.lanbelor.authorization.client;

import com.lanbelor.authorization.PolicyTemplate;
import com.lanbelor.authorization.exception.TemplateAvailabilityException;
import com.lanbelor.authorization.exception.TemplateException;
import com.lanbelor.authorization.xacml.creator.PolicyCreator;
import com.lanbelor.ldap.connection.LdapConnectionClient;
import com.lanbelor.ldap.connection.module.LdapConnection;
import com.lanbelor.ldap.exception.ConcurrentModificationException;
import com.lanbelor.ldap.objectclass.LdapBaseObject;
import com.lanbelor.xml.writer.XmlSerializer;
import com.sun.xacml.AbstractPolicy;
import com.sun.xacml.ParsingException;
import com.sun.xacml.support.finder.PolicyReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.ldap.LdapContext;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

public class LdapPolicyClient extends PolicyBase {
    
    private static final long serialVersionUID = -3521089719558048075L;
    private PolicyCreator policy_creator = null;
    private XmlSerializer xml_serializer = null;
    
    /**
     * Looks up one role's template over the connection supplied by LdapConnectionClient and prints
     * it; this prints null when the role entry holds no template.
     */
    public static void main(String[] args) throws NamingException, IOException, ParsingException, TemplateException, TemplateAvailabilityException {
        LdapPolicyClient lpc = new LdapPolicyClient(LdapConnectionClient.getInstance().getLdapConnection());
        System.out.println(lpc.getPolicyTemplateForRole("TransactionBroker", "Lokaler Administrator"));
    }
    
    /**
     * The connection setup is left to PolicyBase's no-argument constructor. If PolicyCreator
     * cannot be built, the error is printed and policy_creator stays null.
     */
    public LdapPolicyClient() {
        try {
                policy_creator = new PolicyCreator();
        } catch (ParserConfigurationException e) {
                e.printStackTrace();
        }
    }
    
    public LdapPolicyClient(LdapConnection connection) {
        super(connection);
        try {
            policy_creator = new PolicyCreator();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        }
    }
    
    public String[] getRoleOccupants(String module, String role) throws NamingException, IOException {
        LdapContext dctx = null;
        
        try {
            dctx = openConnection();
            
            // Takes the first entry returned for the role; an empty result makes nextElement throw
            // NoSuchElementException.
            Hashtable<String, Attributes> entry = getAuthorizationRole(dctx, module, role);
            String dn = entry.keys().nextElement();
            Attributes attrs = entry.get(dn);
            // A role without a roleOccupant attribute yields an empty array rather than null.
            if (attrs.get("roleOccupant") == null) {
                return new String[0];
            }
            return new LdapBaseObject().getMultiStringAttribute(attrs, "roleOccupant").getValues();
            
        } finally {
            if (dctx != null)
                dctx.close();
        }
    }
    
    /**
     * Reads the template stored on the module's entry with cn=default. The
     * returned template has no role and is null if that entry holds no template.
     */
    public PolicyTemplate getDefaultPolicyTemplateForModule(String module) throws NamingException, TemplateException, TemplateAvailabilityException, IOException {
        LdapContext dctx = null;

        try {
            dctx = openConnection();
            
            PolicyTemplate template = null;
            
            Hashtable<String, Attributes> entry = getLdapEntries(dctx, getAuthorizationModuleRootDN(dctx, module), "(cn=default)");
            template = readPolicyTemplate(module, null, entry);
            
            return template;
            
        } finally {
            if (dctx != null)
                dctx.close();
        }
    }
    
    /**
     * Returns one parsed policy per organizationalRole entry under the module root, skipping the
     * entry whose cn is default. The order follows Hashtable key enumeration, which is
     * unspecified.
     */
    public AbstractPolicy[] getPolicyListForModule(String module) throws NamingException, IOException, ParsingException {
        LdapContext dctx = null;
        List<AbstractPolicy> policies = new ArrayList<AbstractPolicy>();
        PolicyReader reader = new PolicyReader(null, null);
        
        try {
            dctx = openConnection();
            
            // retrieve authorization module root dn
            String root_dn = getAuthorizationModuleRootDN(dctx, module);
            dctx.close();            
            dctx = openConnection();
           
            // read ldap entries from the specified root dn
            Hashtable<String, Attributes> entries = getLdapEntries(dctx, root_dn, "(objectclass=organizationalRole)");
            Enumeration<String> e = entries.keys();
            while (e.hasMoreElements()) {
                String dn = e.nextElement();
                Attributes attrs = entries.get(dn);

                // The default entry holds the module's default template, which
                // getDefaultPolicyTemplateForModule reads, so it is never returned as a policy.
                if (attrs.get("cn").get().equals("default")) {
                    continue;
                }
                
                // An entry that already stores an XACML policy is parsed directly. An entry with
                // only a template has its policy generated and written back first.
                Attribute xacml = attrs.get("tianiXacmlPolicy");
                if (xacml == null) {
                    System.out.println("XACML Policy workaround");
                    String cn = (String) attrs.get("cn").get();
                    Attribute template = attrs.get("tianiPolicyTemplate");
                    // A role entry that has neither attribute aborts the whole listing with an
                    // IOException.
                    if (template == null) {
                        throw new IOException("Empty policy template found for " + module + " role " + cn);
                    }
                    Document xacmlDocument = null;
                    try {
                        byte[] template_data = (byte[]) template.get();
                        InputStream in = new ByteArrayInputStream(template_data);
                        
                        // The role's cn serves as the template's role, so the generated policy
                        // belongs to that role.
                        PolicyTemplate ptemplate = new PolicyTemplate(cn, module, null, null, in);
                        
                        System.out.println("Read PolicyTemplate");
                        xacmlDocument = policy_creator.createPolicy(module, null, cn, ptemplate);
                        System.out.println("Create XACML");
                        
                        String role_rdn = getAuthorizationRoleDN(dctx, module, cn);
                        // Both the template and the new XACML are written back, so the next
                        // listing finds the policy attribute and takes the else branch for this
                        // role.
                        modifyLdapEntry(dctx, role_rdn, getModificationSet(cn, ptemplate, xacmlDocument));
                        System.out.println("Modify ldap entry " + role_rdn);
                    } catch(Exception ex) {
                        ex.printStackTrace();
                        throw new IOException("Error writing policy for " + module + " role " + cn);
                    }
                    // serialize the created xml document so the policy reader can parse it
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    new XmlSerializer().serialize(xacmlDocument, baos);
                    System.out.println("XACML serialized");
                    InputStream in = new ByteArrayInputStream(baos.toByteArray());
                    // Parse errors from readPolicy propagate out of the method as
                    // ParsingException.
                    policies.add(reader.readPolicy(in));
                } else {
                    // The cast expects the directory to return this attribute as binary; a String
                    // value would throw ClassCastException.
                    byte[] config_data = (byte[]) xacml.get();
                    InputStream in = new ByteArrayInputStream(config_data);
                    
                    policies.add(reader.readPolicy(in));
                }
            }
            
            return policies.toArray(new AbstractPolicy[] {});
        } finally {
            if (dctx != null)
                dctx.close();
        }
    }
    
    public PolicyTemplate getPolicyTemplateForRole(String module, String role) throws NamingException, TemplateException, TemplateAvailabilityException, IOException {
        LdapContext dctx = null;
        
        try {
            dctx = openConnection();
        
            Hashtable<String, Attributes> entry = getAuthorizationRole(dctx, module, role);
            // readPolicyTemplate throws TemplateAvailabilityException when no role entry is found,
            // and returns null when the entry has no template.
            PolicyTemplate template = readPolicyTemplate(module, role, entry);
            if (template == null)
                return null;
            return template;
            
        } finally {
            if (dctx != null)
                dctx.close();
        }
    }
    
    /**
     * Uses only the first DN the Hashtable enumerates. The template is parsed from the stored
     * bytes, and then the DN and the entryCSN, modifiersName and modifyTimestamp values are copied
     * onto it when present; checkConcurrency later compares modifyTimestamp.
     */
    private PolicyTemplate readPolicyTemplate(String module, String role, Hashtable<String, Attributes> entry) throws NamingException, TemplateException, TemplateAvailabilityException, IOException {
        if (entry.size() == 0)
             throw new TemplateAvailabilityException("No LDAP entry available");
        String dn = entry.keys().nextElement();
        Attributes attrs = entry.get(dn);
        if (attrs.get("tianiPolicyTemplate") == null)
            return null;
        
        byte[] config_data = (byte[]) attrs.get("tianiPolicyTemplate").get();
        InputStream in = new ByteArrayInputStream(config_data);
        
        PolicyTemplate template = null;
        try {
            template = new PolicyTemplate(role, module, null, null, in);
            template.setDN(dn);
            if (attrs.get("entryCSN") != null)
                template.setEntryCSN(attrs.get("entryCSN").get().toString());
            if (attrs.get("modifiersName") != null)
                template.setModifiersName(attrs.get("modifiersName").get().toString());
            if (attrs.get("modifyTimestamp") != null) {
                template.setModifyTimestamp(attrs.get("modifyTimestamp").get().toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Parse or setter failures become a TemplateException that carries only the original
            // message; the finally block closes the stream in every case.
            throw new TemplateException(e.getMessage());
        } finally {
            try {
                if (in != null) in.close();
            } catch (IOException e) {
            }
        }
        return template;
    }
    
    public PolicyTemplate writePolicyTemplateForRole(String module, String role, PolicyTemplate template, boolean check_concurrency) throws NamingException, IOException, TemplateException, TemplateAvailabilityException, ConcurrentModificationException {
        // Create xacml policy
        Document xacml = policy_creator.createPolicy(module, null, role, template);
        LdapContext dctx = null;
        
        try {
            if (role == null) {
                return template;
            }
            
            dctx = openConnection();
            String role_rdn = getAuthorizationRoleDN(dctx, module, role);

            // With check_concurrency set, the write is refused when the stored modifyTimestamp
            // differs from the one read into this template. For example, a template read at stamp
            // T1 fails if another write has since moved the entry to T2.
            if (check_concurrency)
                checkConcurrency(dctx, module, role, template);
            
            // modify ldap entry by this set of modification items
            Attributes modification = modifyLdapEntry(dctx, role_rdn, getModificationSet(role, template, xacml));
            // The attributes that modifyLdapEntry returns are attached to the template for the
            // caller.
            template.setModification(modification);
        
            return template;
        
        } finally {
            if (dctx != null)
                dctx.close();
        }
    }
    
    /**
     * Rereads the stored template through getPolicyTemplateForRole, which opens and closes its own
     * connection instead of using dctx.
     */
    private void checkConcurrency(LdapContext dctx, String module, String role, PolicyTemplate template) throws NamingException, TemplateException, TemplateAvailabilityException, IOException, ConcurrentModificationException {
        PolicyTemplate actual_template = getPolicyTemplateForRole(module, role);
        
        // The check is skipped when the role entry stores no template yet or either timestamp is
        // missing. In that case the write goes ahead without any concurrency protection.
        if (actual_template != null && actual_template.getModifyTimestamp() != null && template.getModifyTimestamp() != null) {
            if (actual_template.getModifyTimestamp().equals(template.getModifyTimestamp()))
                return;
            throw new ConcurrentModificationException("In the meantime this object was modified by an other user !");
        }
    }
    
    private ModificationItem[] getModificationSet(String role, PolicyTemplate template, Document xacml) {
        // Both items use REPLACE_ATTRIBUTE, so a single modify call overwrites any earlier
        // template and XACML values on the role entry.
        ModificationItem[] mods = new ModificationItem[2];
                
        mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("tianiPolicyTemplate", getXmlByteValue(template.getDocument())));
        mods[1] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, new BasicAttribute("tianiXacmlPolicy", getXmlByteValue(xacml)));
        
        return mods;
    }
    
    public boolean removePolicyRole(String module, String role) throws NamingException, IOException {
        LdapContext dctx = null;
        
        try {
            dctx = openConnection();
            
            String role_rdn = getAuthorizationRoleDN(dctx, module, role);
            // The result is whatever removeLdapEntry reports for the role's DN.
            return removeLdapEntry(dctx, role_rdn);
        } finally {
            if (dctx != null)
                dctx.close();
        }
    }
    
    /**
     * Reuses one XmlSerializer per client, created on first use. If serialization throws, the
     * error is printed and the bytes written so far, possibly none, are returned.
     */
    private byte[] getXmlByteValue(Document document) {
        ByteArrayOutputStream out = null;
        
        try {
            out = new ByteArrayOutputStream();
            if (this.xml_serializer == null) {
                this.xml_serializer = new XmlSerializer();            
            }
            this.xml_serializer.serialize(document, out);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null)
                    out.close();
            } catch (IOException e) {
            }
        }
        
        return out.toByteArray();
    }
}
