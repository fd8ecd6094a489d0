/*
 * Builds one PromotionModel per element of the promotions JSON array and answers questions about
 * the whole set. Only active promotions count toward the boost factor and the two multipliers. A
 * malformed element makes the constructor throw JSONException.
 */
package com.melvaren.one.reward.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

class PromotionsModel implements IPromotionsModel
{
	private final List<IPromotionModel> promotions = new ArrayList<IPromotionModel>();
	
	/* package */PromotionsModel( JSONArray promotionsResponse, IOneRewardModelService modelService ) throws JSONException
	{
		// No "promotions" key gives an empty list.
		if( null != promotionsResponse )
		{
			int length = promotionsResponse.length();
			for( int i = 0; i < length; ++i )
			{
				promotions.add( new PromotionModel( promotionsResponse.getJSONObject( i ), modelService ) );
			}
		}
	}
	
	@Override
	public List<IPromotionModel> getPromotions()
	{
		// Returns a copy, so callers cannot change the list held here.
		return new ArrayList<IPromotionModel>( promotions );
	}
	
	@Override
	public boolean isStatusBoostActive()
	{
		for( IPromotionModel promotion : promotions )
		{
			// Returns true on the first active promotion of type STATUS_BOOST; an empty list gives
			// false.
			if( "STATUS_BOOST".equals( promotion.getType() ) && promotion.isActive() )
			{
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int getStatusBoostPromotionsFactor()
	{
		// Promotions of other types carry a factor of 0.
		int factor = 0;
		for( IPromotionModel promotion : promotions )
		{
			if( promotion.isActive() )
			{
				// This is a plain sum over the active promotions, so boosts of 2 and 3 give 5, and
				// no active promotion gives 0.
				factor += promotion.getStatusBoostFactor();
			}
		}
		return factor;
	}
	
	/*
	 * The active multipliers add up their increments: 2 and 1.5 give 1 + 1 + 0.5 = 2.5. Promotions
	 * of other types carry 1 and add nothing.
	 */
	@Override
	public float getMultiplyStatusPointsPromotionsMultiplier()
	{
		float multiplier = 1;
		for( IPromotionModel promotion : promotions )
		{
			if( promotion.isActive() )
			{
				multiplier += promotion.getStatusPointsMultiplier() - 1;
			}
		}
		return multiplier;
	}
	
	@Override
	public float getMultiplyRewardCreditsPromotionsMultiplier()
	{
		float multiplier = 1;
		for( IPromotionModel promotion : promotions )
		{
			if( promotion.isActive() )
			{
				// Uses the same additive rule as the status points multiplier, so 1.5 and 1.25
				// give 1.75, and no active promotion leaves 1.
				multiplier += promotion.getRewardCreditsMultiplier() - 1;
			}
		}
		return multiplier;
	}
}
