package com.drabedex.error;

/**
 * Base class for all Drabedex exceptions.
 */
public class DrabedexException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiate this exception with an error message.
	 * 
	 * @param message
	 *            error message.
	 */
	public DrabedexException(String message) {
		// Every subclass passes its message through here as the detail text.
		super(message);
	}

}
