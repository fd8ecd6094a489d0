/*
 * Holds one price band with an inclusive lower and upper bound and the base rate that applies
 * inside it; BonusMultiplierModel asks each band in turn whether a price falls in it.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class PricePointModel extends BaseResponseModel implements IPricePointModel
{
	private final float lowerBound;
	private final float upperBound;
	private final float baseRate;
	
	/* package */PricePointModel( JSONObject pricePointResponse ) throws JSONException
	{
		super( pricePointResponse );
		
		lowerBound = getFloatValue( pricePointResponse, "lowerBound" );
		upperBound = getFloatValue( pricePointResponse, "upperBound" );
		baseRate   = getFloatValue( pricePointResponse, "baseRate" );
	}
	
	@Override
	public float getLowerBound()
	{
		return lowerBound;
	}
	
	@Override
	public float getUpperBound()
	{
		return upperBound;
	}
	
	@Override
	public float getBaseRate()
	{
		return baseRate;
	}
	
	/*
	 * Compares in whole cents to avoid float rounding errors at the bounds
	 */
	@Override
	public boolean isPriceInBound( float price )
	{
		// Adding 0.1 before truncating keeps a price that scales to slightly under a whole cent,
		// such as 498.99998, at 499 instead of 498; both bounds are inclusive.
		return  (int)( 100.0f * price + 0.1f ) >= (int)( 100.0f * lowerBound + 0.1f )
				&& (int)( 100.0f * price + 0.1f ) <= (int)( 100.0f * upperBound + 0.1f );
	}
	
}
