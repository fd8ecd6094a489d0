/*
 * The user's status level, point totals, expiry times and Total Rewards account link.
 */
package com.melvaren.one.reward.models;

public interface IStatusModel
{
	int getStatusId();
	
	long getStatusPoints();
	
	long getStatusPointsInCurrentYear();
	
	long getStatusPointsUntilStatusUp();
	
	long getStatusExpiration();
	
	long getStatusPointsExpiration();
	
	long getLastStatusChangeTime();
	
	int getStatusIdPostExpiration();
	
	/** Whether Total Rewards is enabled for the user */
	boolean isTrEnabled();
	
	/**
	 * @deprecated use {@link #isTrEnabled()}
	 */
	@Deprecated
	boolean getTrEnabled();
	
	/** "" when the user has no Total Rewards account */
	String getTrAccountId();
	
	String getTrNumber();
	
	boolean isTotalRewardsAccountAttached();
}
