package com.lanbelor.authorization.xacml.creator;

/**
 * A resource and the actions a policy rule permits on it.
 */
public class ResourceTarget {

	private String resource;
	private String[] actions;

	public ResourceTarget(String resource, String[] actions) {
		this.resource = resource;
		// The array is stored and returned as passed, without a copy.
		this.actions = actions;
	}

	public String getResource() {
		return resource;
	}

	public String[] getActions() {
		return actions;
	}
}
