/*
 * Parses one promotion and exposes its type-specific boost and its active window. The constructor
 * normalises the type, fills only the boost field that matches it and leaves the others neutral, 0
 * for the boost factor and 1 for both multipliers. The time checks ask the shared model service
 * for the current server time.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class PromotionModel extends BaseResponseModel implements IPromotionModel
{
	private final IOneRewardModelService oneRewardModelService;
	
	private final String                 id;
	private final String                 type;
	private final String                 name;
	private final String                 description;
	private final int statusBoostFactor;
	private final float  statusPointsMultiplier;
	private final float  rewardCreditsMultiplier;
	private final long          startTime;
	private final long          endTime;
	
	/* package */PromotionModel( JSONObject promotionResponse, IOneRewardModelService modelService ) throws JSONException
	{
		super( promotionResponse );
		
		// isActive and getTimeTillFinish call the service, so null is rejected here as a parse
		// error.
		if( null == modelService )
		{
			throw new JSONException( "modelService should be not null" );
		}
		this.oneRewardModelService = modelService;
		
		id                         = getMandatoryString( promotionResponse, "id" );
		String type                = getMandatoryString( promotionResponse, "type" );
		// DOUBLE_SP is stored as SP_MULTIPLIER, so the multiplier check below and getType see one
		// name for both.
		if( "DOUBLE_SP".equals( type ) )
		{
			type = "SP_MULTIPLIER";
		}
		this.type                  = type;
		name                       = getMandatoryString( promotionResponse, "name" );
		this.description           = getMandatoryString( promotionResponse, "description" );
		// statusBoostFactor is required in the JSON only for STATUS_BOOST promotions; other types
		// never read it.
		this.statusBoostFactor     = "STATUS_BOOST".equals( this.type )
				                     ? promotionResponse.getInt( "statusBoostFactor" )
				                     : 0;
		// Non-matching types get 1, so multiplying points by them leaves the points unchanged.
		this.statusPointsMultiplier =  "SP_MULTIPLIER".equals( this.type )
			                        ? getPromotionMultiplier( promotionResponse, "statusPoints", modelService.isObsoleteApi() )
			                        : 1;
		this.rewardCreditsMultiplier = "RC_MULTIPLIER".equals( this.type )
			                        ? getPromotionMultiplier( promotionResponse, "rewardCredits", modelService.isObsoleteApi() )
					                : 1;
		this.startTime             = promotionResponse.getLong( "startTime" );
		this.endTime               = promotionResponse.getLong( "endTime" );
	}
	
	@Override
	public String getId()
	{
		return id;
	}
	
	@Override
	public String getType()
	{
		return type;
	}
	
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getDescription()
	{
		return description;
	}
	
	@Override
	public int getStatusBoostFactor()
	{
		return statusBoostFactor;
	}
	
	@Override
	public float getStatusPointsMultiplier()
	{
		return statusPointsMultiplier;
	}
	
	@Override
	public float getRewardCreditsMultiplier()
	{
		return rewardCreditsMultiplier;
	}
	
	@Override
	public long getStartTime()
	{
		return startTime;
	}
	
	@Override
	public long getEndTime()
	{
		return endTime;
	}
	
	@Override
	public boolean isActive()
	{
		// Active from startTime inclusive to endTime exclusive, using the same server time as
		// getTimeTillFinish.
		long currentTime = oneRewardModelService.getCurrentTimestampOnServer();
		// Active from startTime inclusive to endTime exclusive, in server time like
		// getTimeTillFinish.
		return startTime <= currentTime && endTime > currentTime;
	}
	
	@Override
	public long getTimeTillFinish()
	{
		// Becomes negative once the promotion has ended; the value is not clamped.
		return getEndTime() - oneRewardModelService.getCurrentTimestampOnServer();
	}
	
	/*
	 * Obsolete API sends "<prefix>Factor" as an increment, newer API sends "<prefix>Multiplier"
	 */
	private float getPromotionMultiplier( JSONObject promotionModelResponse, String fieldPrefix, boolean isObsoleteApi )  throws JSONException
	{
		// Example: on the obsolete API a statusPointsFactor of 1.0 becomes 2.0, the same as a
		// newer statusPointsMultiplier of 2.0.
		float multiplier = (float)promotionModelResponse.getDouble( fieldPrefix + ( isObsoleteApi ? "Factor" : "Multiplier" ) );
		if( isObsoleteApi )
		{
			multiplier += 1;
		}
		return multiplier;
	}
}
