/*
 * Exception that carries a Status object alongside the usual message and cause. Each constructor
 * stores the given status, so whoever catches the exception can read it back through getStatus.
 */
package com.sun.xacml.support.finder;

import com.sun.xacml.ctx.Status;

public class TopLevelPolicyException extends Exception {
	
	private static final long serialVersionUID = -4687879432286879120L;
	
	/**
	 * Set once by every constructor and never reassigned afterwards; it holds null if a caller
	 * passed null.
	 */
	private Status status;
	
	public TopLevelPolicyException(Status status) {
		this.status = status;
	}
	
	public TopLevelPolicyException(Status status, String message) {
		super(message);
		this.status = status;
	}
	
	public TopLevelPolicyException(Status status, Throwable cause) {
		super(cause);
		this.status = status;
	}
	
	public TopLevelPolicyException(Status status, String message, Throwable cause) {
		super(message, cause);
		this.status = status;
	}
	
	public Status getStatus() {
		return status;
	}
}
