package com.lanbelor.authorization.xacml;

/**
 * One environment attribute of an access request: its XACML attribute id and string value.
 */
public class PolicyEnvironment {

    /**
     * Set only by the constructor and returned as passed, null included.
     */
    private String uri;
    private String value;

    public PolicyEnvironment(String uri, String value) {
        this.uri = uri;
        this.value = value;
    }

    public String getURI() {
        return uri;
    }

    public String getValue() {
        return value;
    }
}
