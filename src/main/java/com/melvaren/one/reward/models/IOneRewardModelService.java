/*
 * Package-private, so only model classes in this package can query it.
 */
package com.melvaren.one.reward.models;

/**
 * What the models read from their response: API version, times and config.
 */
interface IOneRewardModelService
{
	boolean isObsoleteApi();
	
	/** Device time in epoch seconds */
	long getCurrentTime();
	
	/** Device time corrected by the client/server difference, in epoch seconds */
	long getCurrentTimestampOnServer();
	
	IOneRewardConfigModel getConfig();
}
