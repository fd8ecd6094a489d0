/*
 * Aggregates over the active promotions only. For example, two active status boosts with factors 2
 * and 3 give 5.
 */
package com.melvaren.one.reward.models;

import java.util.List;

/**
 * The response's promotions with aggregates over the active ones.
 */
public interface IPromotionsModel
{
	List<IPromotionModel> getPromotions();
	
	/** Whether any status boost is active */
	boolean isStatusBoostActive();
	
	/** Sum of the factors of the active status boosts */
	int getStatusBoostPromotionsFactor();
	
	/** Combined multiplier of the active status points promotions, 1 without any */
	float getMultiplyStatusPointsPromotionsMultiplier();
	
	/** Combined multiplier of the active reward credits promotions, 1 without any */
	float getMultiplyRewardCreditsPromotionsMultiplier();
}
