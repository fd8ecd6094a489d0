/*
 * Converts a price into status points and reward credits through two bonus models until its
 * expiration. Credits are capped: with cap 500, a computed 620 gives 500, and trimmedToLimit.value
 * is set true.
 */
package com.melvaren.one.reward.models;

public interface IExchangeRateModel
{
	/** Epoch seconds */
	long getExpiration();
	
	String getCurrency();
	
	IBonusMultiplierModel getStatusPoints();
	
	IBonusMultiplierModel getRewardCredits();
	
	boolean isExpired();
	
	/**
	 * @deprecated use {@link #isExpired()}
	 */
	@Deprecated
	boolean isExchangeRateExpired();
	
	int getStatusPointsForAmount( float price );
	
	/** Capped at the config's rewardCreditsCap */
	int getRewardCreditsForAmount( float price );
	
	/** Capped at the config's rewardCreditsCap; trimmedToLimit tells whether it was */
	int getRewardCreditsForAmount( float price, BoolWrapper trimmedToLimit );
}
