package com.melravo.sdk.mediation;

/**
 * Extends Throwable directly, so catch (Exception) blocks do not catch it.
 */
class MediationException extends Throwable {


	MediationException(MediationInstructions i, Throwable cause) {
			super(cause.getMessage(), cause);
	}

	MediationException(MediationInstructions i, String description) {
		super(description);
	}
}
