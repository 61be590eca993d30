/*
 * Checked exception with an optional message; both constructors only delegate to Exception.
 */
package org.obvelia.sipua.phone;

public class CallStateException extends Exception {
	private static final long serialVersionUID = 1L;

	public CallStateException() {
		super();
	}

	public CallStateException(String msg) {
		super(msg);
	}
}
