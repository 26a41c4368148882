package com.drabedex.error;

/**
 * No location fix is known.
 */
public class LocationException extends DrabedexException {

	private static final long serialVersionUID = 1L;

	public LocationException() {
		super("Unable to determine your location.");
	}

}
