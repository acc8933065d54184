/*
 * Checked exception that carries only a caller-supplied message and no cause.
 */
package de.galvetix.dentaurum.dentalproducts.util.exceptions;

public class InvalidDateException extends Exception {

	private static final long serialVersionUID = 524209020192724654L;

	public InvalidDateException(final String message) {
		super(message);
	}

}
