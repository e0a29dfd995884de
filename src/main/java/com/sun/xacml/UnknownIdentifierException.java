package com.sun.xacml;

/**
 * Thrown when an unknown identifier is found in a policy or in a context.
 * 
 */
public class UnknownIdentifierException extends Exception {
	
	private static final long serialVersionUID = -5223176183827888726L;

	/**
	 * The no-argument form leaves the detail message null.
	 */
	public UnknownIdentifierException() {
	}

	public UnknownIdentifierException(String message) {
		super(message);
	}

}
