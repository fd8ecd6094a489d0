// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: the type its peers use.
package com.vungle.warren.error;

public class VungleException extends Exception {
	public VungleException(String message) {
		super(message);
	}
}
