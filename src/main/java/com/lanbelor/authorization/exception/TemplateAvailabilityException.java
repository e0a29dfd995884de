/*
 * Checked exception signalling that a policy template could not be found or loaded. Its
 * constructors mirror Exception's: none, a message, a cause, or both.
 */
package com.lanbelor.authorization.exception;

public class TemplateAvailabilityException extends Exception {

	private static final long serialVersionUID = 4210019713454254878L;

	public TemplateAvailabilityException(){
		super();
	}
	
	public TemplateAvailabilityException(String message){
		super(message);
	}
	
	public TemplateAvailabilityException(Throwable e){
		super(e);
	}
	
	public TemplateAvailabilityException(String message, Throwable e){
		super(message, e);
	}
}
