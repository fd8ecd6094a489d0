/*
 * Checked throwable for mediation instruction errors, built either from a cause, whose message it
 * reuses, or from a description.
 */
package com.melravo.sdk.mediation;

class MediationException extends Throwable {


	MediationException(MediationInstructions instructions, Throwable cause) {
			super(cause.getMessage(), cause);
	}

	MediationException(MediationInstructions instructions, String description) {
		super(description);
	}
}
