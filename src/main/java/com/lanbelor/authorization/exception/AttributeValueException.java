package com.lanbelor.authorization.exception;

/**
 * This exception class should be used to wrap exceptions caused by invalid attribute values.
 *
 */
public class AttributeValueException extends Exception {

	/**
	 * Fixed serial version, so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = 413935734602982007L;

	public AttributeValueException(String exception){
		super(exception);
	}

}
