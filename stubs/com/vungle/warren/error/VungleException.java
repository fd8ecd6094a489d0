// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the type its peers use.
package com.vungle.warren.error;

public class VungleException extends Exception {
	public static final int NO_SERVE = 1;
	public static final int VUNGLE_NOT_INTIALIZED = 9;
	public static final int AD_UNABLE_TO_PLAY = 10;

	private int exceptionCode = -1;

	public VungleException(String message) {
		super(message);
	}

	public VungleException(int code, String message) {
		super(message);
		exceptionCode = code;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}
