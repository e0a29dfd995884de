package com.sun.xacml.cond;

/**
 * Indicates an invalid use of this class internally.
 * 
 * 
 */
public class FunctionTypeException extends Exception {
	
	/**
	 * Only the cause constructor fills in a message by itself: it uses the cause's toString(), or
	 * null if the cause is null.
	 */
	private static final long serialVersionUID = -3504981950490563604L;

	/**
	 * Creates a new <code>FunctionTypeException</code> with no detail message.
	 */
	public FunctionTypeException() {
		// Both the detail message and the cause stay null here.
		super();
	}

	/**
	 * Creates a new <code>FunctionTypeException</code> with the given detail
	 * message.
	 * 
	 * @param message
	 *            the detail message
	 */
	public FunctionTypeException(String message) {
		super(message);
	}

	/**
	 * Creates a new <code>FunctionTypeException</code> with the given cause.
	 * 
	 * @param cause
	 *            the cause
	 */
	public FunctionTypeException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * Creates a new <code>FunctionTypeException</code> with the given detail
	 * message and cause.
	 * 
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public FunctionTypeException(String message, Throwable cause) {
		super(message, cause);
	}

}
