/*
 * Parses a bonus block into a multiplier and an ordered list of price points, then turns a price
 * into a whole-number reward: a matching price point supplies the base rate, and the product of
 * rate and price is scaled by one plus the multiplier.
 */
package com.melvaren.one.reward.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BonusMultiplierModel extends BaseResponseModel implements IBonusMultiplierModel
{
	private final float                      bonusMultiplier;
	private final ArrayList<IPricePointModel> rates;
	
	/* package */BonusMultiplierModel( JSONObject bonusMultiplierResponse, IOneRewardModelService model ) throws JSONException
	{
		super( bonusMultiplierResponse );
		
		bonusMultiplier = (float)bonusMultiplierResponse.getDouble( "bonusMultiplier" );
		
		JSONArray pricePointsObjects = bonusMultiplierResponse.getJSONArray( "rates" );
		int pricePointCount = pricePointsObjects.length();
		
		ArrayList<IPricePointModel> pricePoints = new ArrayList<IPricePointModel>();
		
		for( int i=0; i < pricePointCount; ++i )
		{
			pricePoints.add( new PricePointModel( pricePointsObjects.getJSONObject( i ) ) );
		}
		
		rates = pricePoints;
	}
	
	@Override
	public float getBonusMultiplier()
	{
		return bonusMultiplier;
	}
	
	@Override
	public ArrayList<IPricePointModel> getRates()
	{
		// Returns a copy so callers cannot reorder or shorten the list used for lookups.
		return new ArrayList<IPricePointModel>( rates );
	}
	
	@Override
	public Float getBaseRateForPrice( float price )
	{
		int size = rates.size();
			
		// Points are scanned in JSON order and the first band containing the price wins; if none
		// matches, the last point's rate is used, so null comes only from an empty rates array.
		for( int i = 0; i < size; ++i )
		{
			IPricePointModel pricePoint = rates.get( i );
			if( pricePoint.isPriceInBound( price ) )
			{
				return pricePoint.getBaseRate();
			}
			else if( i == size - 1 )
			{
				return pricePoint.getBaseRate();
			}
		}

		return null;
	}
	
	@Override
	public int getValueForPrice( float price )
	{
		Float baseRate = getBaseRateForPrice( price );
		if( baseRate == null )
		{
			return 0;
		}
		else
		{
			// Example: base rate 10, price 4.99 and multiplier 0.5 give 10 * 4.99 * 1.5 = 74.85,
			// rounded to 75; with no rates the result is 0.
			return Math.round( baseRate * price * ( 1 + bonusMultiplier ) );
		}
	}
}
