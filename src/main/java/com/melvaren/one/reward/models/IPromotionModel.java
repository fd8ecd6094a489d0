/*
 * One promotion's identity, time window and type. Each type-specific getter returns its neutral
 * value unless the type matches, so callers can combine them without checking the type.
 */
package com.melvaren.one.reward.models;

public interface IPromotionModel
{
	String getId();
	
	/** STATUS_BOOST, SP_MULTIPLIER or RC_MULTIPLIER, or any other type the server sends */
	String getType();
	
	String getName();
	
	String getDescription();
	
	/** 0 unless STATUS_BOOST */
	int getStatusBoostFactor();
	
	/** 1 unless SP_MULTIPLIER */
	float getStatusPointsMultiplier();
	
	/** 1 unless RC_MULTIPLIER */
	float getRewardCreditsMultiplier();
	
	long getStartTime();
	
	long getEndTime();
	
	/** Seconds until the end on server time */
	long getTimeTillFinish();
	
	boolean isActive();
}
