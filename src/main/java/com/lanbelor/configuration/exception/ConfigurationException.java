package com.lanbelor.configuration.exception;

/**
 * Signals that a configuration could not be read, merged or stored.
 */
public class ConfigurationException extends Exception {

	private static final long serialVersionUID = -2086359430547829342L;

	/**
	 * Checked, so every caller must handle or declare it.
	 */
	public ConfigurationException(String message) {
		super(message);
	}
}
