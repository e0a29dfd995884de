package com.lanbelor.authorization.exception;

/**
 * This exception class should be used to wrap exceptions that occur while handling policy templates.
 *
 */
public class TemplateException extends Exception {
	
	/**
	 * Fixed serial version, so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -9071609521236519531L;

	public TemplateException(){
		super();
	}
	
	public TemplateException(String message){
		super(message);
	}
	
	public TemplateException(Throwable e){
		super(e);
	}
	
	public TemplateException(String message, Throwable e){
		super(message, e);
	}
}
