package com.lanbelor.ldap.exception;

/**
 * Thrown when an LDAP entry was changed by someone else since it was read.
 */
public class ConcurrentModificationException extends Exception {

	private static final long serialVersionUID = 6404410624385357412L;

	/**
	 * Checked, unlike java.util.ConcurrentModificationException with the same simple name.
	 */
	public ConcurrentModificationException(String message) {
		super(message);
	}
}
