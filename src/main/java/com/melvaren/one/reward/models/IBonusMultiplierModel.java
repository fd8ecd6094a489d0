/*
 * Rates per price band plus a bonus. For example, rate 10, price 4.99 and bonus 0.5 give 10 * 4.99
 * * 1.5 = 74.85, rounded to 75.
 */
package com.melvaren.one.reward.models;

import java.util.List;

public interface IBonusMultiplierModel
{
	float getBonusMultiplier();
	
	List<IPricePointModel> getRates();
	
	/** Rate of the first price point holding the price, else of the last one; null without rates */
	Float getBaseRateForPrice( float price );
	
	/** baseRate * price * (1 + bonusMultiplier), rounded */
	int getValueForPrice( float price );
}
