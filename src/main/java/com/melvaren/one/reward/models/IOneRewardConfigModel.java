/*
 * Server-sent settings for retries, Total Rewards access, status brackets and the reward credits
 * cap. For example, with retryBackoff 2, retry 3 waits 3 * 3 * 2 = 18 seconds.
 */
package com.melvaren.one.reward.models;

import java.util.List;

public interface IOneRewardConfigModel
{
	String getTrVersion();
	
	/** Base address of the popup's pages */
	String getCdnWebsiteUrl();
	
	/** Retries of a status change check */
	int getStatusChangeRetryCount();
	
	/** Seconds; retry n waits n * n * retryBackoff */
	int getRetryBackoff();
	
	String getTrUrl();
	
	String getTrApiKey();
	
	int getNewUserStatusPoints();
	
	List<IStatusBracketModel> getStatuses();
	
	/** Upper limit of the reward credits for an amount */
	int getRewardCreditsCap();
}
