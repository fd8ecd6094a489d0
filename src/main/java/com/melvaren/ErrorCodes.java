package com.melvaren;

/**
 * Error codes carried by events. 0 is also what an Event holds when no code was given, so
 * UNKNOWN_ERROR must keep the value 0.
 */
public class ErrorCodes {
	/** An unknown error */
	public static final int UNKNOWN_ERROR = 0;
	
	/** Input/output error or server is down */
	public static final int IO_ERROR = 1;
	
	/** JSON malformed	 */
	public static final int JSON_MALFORMED = 2;
	
	/** App credentials not set	 */
	public static final int APP_CREDENTIALS_NOT_SET = 3;
	
	/** One Reward Data is missing before to call retrieveTotalRewardsData()	 */
	public static final int ONE_REWARD_DATA_MISSING = 4;
	
	/** TR is disabled, call is not going to go through	 */
	public static final int TR_DISABLED = 5;
	
	/** TR account ID not found, make sure to register or login to TR before to make this call	 */
	public static final int TR_ACCOUNT_ID_NOT_FOUND = 6;
	
	/** TR Data error, resultCode different than 0	 */
	public static final int TR_DATA_ERROR = 7;
	
	
	/** Server returned 503 status and it is in maintenance mode	 */
	public static final int SERVER_MAINTENANCE = 8;
	
	/**
	 * Get the error description by the error code
	 * @param	errorCode
	 * @return
	 */
	public static String getDescription(int errorCode) {
		String str = "";
		
		// Every constant needs its own case here. A code without one, for example 9, gets the
		// generic "description missing" text rather than an exception.
		switch (errorCode) {
			case (UNKNOWN_ERROR): str = "An unknown error has occurred."; break;
			case (IO_ERROR): str = "IO Error, there was a problem with the server, retry later."; break;
			case (JSON_MALFORMED): str = "Wrong JSON, JSON parser could not parse the response because it was malformed, retry later."; break;
			case (APP_CREDENTIALS_NOT_SET): str = "App credentials not set"; break;
			case (ONE_REWARD_DATA_MISSING): str = "One Reward Data is missing, before to call retrieveTotalRewardsData() wait for oneRewardData to be retrieved."; break;
			case (TR_DISABLED): str = "TR is disabled, call is not going to go through."; break;
			case (TR_ACCOUNT_ID_NOT_FOUND): str = "TR Account ID not found, make sure to register or login to TR before to make this call."; break;
			case (TR_DATA_ERROR): str = "TR Data error, dispatched if the resultCode from TR is different than 0"; break;
			case (SERVER_MAINTENANCE): str = "Server returned 503 status and it is in maintenance mode."; break;
			default: str = "Error description missing..."; break;
		}
		
		return str;
	}
}
