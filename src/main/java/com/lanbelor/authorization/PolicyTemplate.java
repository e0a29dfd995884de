/*
 * Extends Configuration with a role name. Each of the three constructors passes the module,
 * organisation DN, user DN and XML (as a string, a stream or a parsed Document) to the
 * Configuration constructor and then records the role. The role lives only in this object, may be
 * null, and can be replaced later through setRole.
 */
package com.lanbelor.authorization;

import com.lanbelor.configuration.Configuration;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class PolicyTemplate extends Configuration {

    private static final long serialVersionUID = 5065980522322294047L;
    /**
     * Null until a constructor sets it; the module's default template is built with a null role.
     */
    private String role = null;

    public PolicyTemplate(String role, String module, String organisation_dn, String user_dn, String xml) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
        super(module, organisation_dn, user_dn, xml);
        setRole(role);
    }

    public PolicyTemplate(String role, String module, String organisation_dn, String user_dn, InputStream in) throws SAXException, IOException, ParserConfigurationException, FactoryConfigurationError {
        super(module, organisation_dn, user_dn, in);
        setRole(role);
    }

    public PolicyTemplate(String role, String module, String organisation_dn, String user_dn, Document xml) throws ParserConfigurationException, FactoryConfigurationError {
        super(module, organisation_dn, user_dn, xml);
        setRole(role);
    }

    public void setRole(String role) {
        this.role = role;
    }

    public String getRole() {
        return role;
    }
}
