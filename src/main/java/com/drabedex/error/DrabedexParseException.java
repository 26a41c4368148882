package com.drabedex.error;

/**
 * Indicates an error parsing json data from Drabedex.
 */
public class DrabedexParseException extends DrabedexException {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiate this exception with an error message.
	 * 
	 * @param message
	 *            error message.
	 */
	public DrabedexParseException(String message) {
		// Parse failures keep their message as the detail text.
		super(message);
	}
	
}
