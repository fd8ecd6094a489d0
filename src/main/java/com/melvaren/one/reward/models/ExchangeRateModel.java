/*
 * Holds one exchange-rate snapshot from the server: a currency, an expiration and two bonus
 * blocks, one for status points and one for reward credits. Point values for a price are delegated
 * to the matching BonusMultiplierModel, while the shared model service supplies the server time
 * for expiry checks and the config cap that limits reward credits.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class ExchangeRateModel extends BaseResponseModel implements IExchangeRateModel
{
	
	private final IOneRewardModelService      oneRewardModel;
	private final long                        expiration;
	private final String                        currency;
	private final IBonusMultiplierModel      statusPoints;
	private final IBonusMultiplierModel      rewardCredits;
	
	/* package */ExchangeRateModel( JSONObject exchangeRateResponse, IOneRewardModelService oneRewardModel ) throws JSONException
	{
		super( exchangeRateResponse );
		
		// The service is needed by isExpired and by both reward-credit methods; rejecting null
		// here reports it as a parse failure instead of a later NullPointerException.
		if( null == oneRewardModel )
		{
			throw new JSONException( "oneRewardModel must be not null" );
		}
		this.oneRewardModel = oneRewardModel;
		this.expiration       = exchangeRateResponse.getLong( "expiration" );
		this.currency         = getMandatoryString( exchangeRateResponse, "currency" );
		this.statusPoints     = new BonusMultiplierModel( exchangeRateResponse.getJSONObject( "statusPoints" ), oneRewardModel );
		this.rewardCredits    = new BonusMultiplierModel( exchangeRateResponse.getJSONObject( "rewardCredits" ), oneRewardModel );
	}
	
	@Override
	public long getExpiration()
	{
		return expiration;
	}
	
	@Override
	public String getCurrency()
	{
		return currency;
	}
	
	@Override
	public IBonusMultiplierModel getStatusPoints()
	{
		return statusPoints;
	}
	
	@Override
	public IBonusMultiplierModel getRewardCredits()
	{
		return rewardCredits;
	}
	
	@SuppressWarnings( "deprecation" )
	@Override
	public boolean isExpired()
	{
		// Compares against server time, not device time, and the rate already counts as expired at
		// the exact expiration instant.
		return oneRewardModel.getCurrentTimestampOnServer() >= expiration;
	}
	
	@Override
	public int getStatusPointsForAmount( float price )
	{
		return statusPoints.getValueForPrice( price );
	}
	
	@Override
	public int getRewardCreditsForAmount( float price )
	{
		int value =  rewardCredits.getValueForPrice( price );
		// The cap is read from config on every call. Example: a computed 1200 credits with a cap
		// of 1000 returns 1000, while 800 is returned unchanged.
		int rewardCreditsCap = oneRewardModel.getConfig().getRewardCreditsCap();
		if( value > rewardCreditsCap )
		{
			value = rewardCreditsCap;
		}
		return value;
	}
	
	/*
	 * Same as getRewardCreditsForAmount(float), also reports whether the value was capped
	 */
	@Override
	public int getRewardCreditsForAmount( float price, BoolWrapper trimmedToLimit )
	{
		int value =  rewardCredits.getValueForPrice( price );
		// The flag is reset first so a reused wrapper never keeps true from an earlier call.
		trimmedToLimit.value = false;
		int rewardCreditsCap = oneRewardModel.getConfig().getRewardCreditsCap();
		if( value > rewardCreditsCap )
		{
			value = rewardCreditsCap;
			trimmedToLimit.value = true;
		}
		return value;
	}
	
	/**
	 * Same as {@link IExchangeRateModel#isExpired()}
	 */
	@SuppressWarnings( "deprecation" )
	@Override
	public boolean isExchangeRateExpired()
	{
		return isExpired();
	}
}
