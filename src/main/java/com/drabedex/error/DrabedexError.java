package com.drabedex.error;

/**
 * Indicates an error during interaction with the Drabedex Api server.
 */
public class DrabedexError extends DrabedexException {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiate this exception with an error message.
	 *
	 * @param message
	 *            error message.
	 */
	public DrabedexError(String message) {
		// The message becomes this exception's detail text.
		super(message);
	}
}
