/* Stand-in for the in-app billing helper (Google Play billing is not available here): the outcome of a billing
 * step, a Play billing response code (0 = OK, 1 = user cancelled) and a message. */
package com.ralnovio.seabattleworld.billing.iab.util;

public class BillingResult {

	static final int OK = 0;
	static final int USER_CANCELED = 1;

	private final int response;
	private final String message;

	BillingResult(int response, String message) {
		this.response = response;
		this.message = message;
	}

	public boolean isSuccess() {
		return response == OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}

	public String getMessage() {
		return message;
	}
}
