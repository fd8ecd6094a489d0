/*
 * Top-level parse of a reward response: it reads version, message and timing fields, then builds
 * config, status, promotions, exchange-rate and app-reward submodels from the same JSON object. A
 * model service created here gets the obsolete-API flag, the config and the offset between the
 * local clock and the response timestamp, and is handed to the submodels that need server time or
 * config. Config must be parsed before that service is set up, and the service before the
 * submodels that take it.
 */
package com.melvaren.one.reward.models;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class OneRewardResponseModel extends BaseResponseModel implements IOneRewardResponseModel
{
	
	private final String            rawData;
	private final String         apiVersion;
	private final boolean   isObsoleteApi;
	private final boolean  isMessagesEnabled;
	private final int       unreadMessageCount;
	private final long          timestamp;
	private final long         expiration;
	private final IOneRewardConfigModel                     config;
	private final IStatusChangeModel            statusChangeEvent;
	private final IStatusModel                             status;
	private final IPromotionsModel             promotionsModel;
	private final IExchangeRateModel                   exchangeRate;
	private final IAppRewardsModel                       appRewards;
	
	public OneRewardResponseModel( JSONObject responseObject, String rawData ) throws JSONException
	{
		if( null == responseObject )
		{
			throw new JSONException( "responseObject must be not null" );
		}
		
		this.rawData            = rawData;
		// A missing oneApiVersion defaults to 1.0, which counts as obsolete; only 1.0 and 1.1 are
		// obsolete, any other string is treated as current.
		this.apiVersion         = responseObject.optString( "oneApiVersion", "1.0" );
		this.isObsoleteApi      = "1.0".equals( apiVersion ) || "1.1".equals( apiVersion );
		
		// Without a message block, messages are off and the unread count is zero.
		JSONObject messageResponse = responseObject.optJSONObject( "message" );
		if( null == messageResponse )
		{
			this.isMessagesEnabled  = false;
			this.unreadMessageCount = 0;
		}
		else
		{
			// isEnabled may arrive as an integer or as a boolean value.
			this.isMessagesEnabled  = messageResponse.optInt( "isEnabled", 0 ) == 1
			                       || messageResponse.optBoolean( "isEnabled", false );
			int unreadMessageCount  = messageResponse.optInt( "unreadMessageCount" );
			// optInt gives 0 for a missing key, and negative counts are clamped to zero.
			this.unreadMessageCount = unreadMessageCount > 0 ? unreadMessageCount : 0;
		}
		
		this.timestamp          = responseObject.getLong( "timestamp" );
		this.expiration         = responseObject.getLong( "expiration" );
		this.config             = new OneRewardConfigModel( responseObject.getJSONObject( "config" ) );
		
		/*
		 *  Minimal model service, used to calculate the client/server time difference
		 */
		OneRewardModelService modelService = new OneRewardModelService();
		modelService.setIsObsoleteApi( isObsoleteApi );
		modelService.setConfig( config );
		// Example: a local clock of 1000500 and a response timestamp of 1000000 store a difference
		// of 500, in the units both values share.
		modelService.setClientServerTimeDifference( modelService.getCurrentTime() - timestamp );
		
		// This entry is optional and stays null when absent, so callers of getStatusChangeEvent
		// must check for null.
		if( responseObject.has( "statusChangeEvent" ) )
		{
			this.statusChangeEvent = new StatusChangeModel( responseObject.getJSONObject( "statusChangeEvent" ) );
		}
		else
		{
			this.statusChangeEvent = null;
		}
		
		this.status           = new StatusModel( responseObject.getJSONObject( "status" ), modelService );
		
		// Promotions and app rewards use opt lookups, so their models may receive null when the
		// key is missing, while status and exchange rate are mandatory and throw.
		this.promotionsModel = new PromotionsModel( responseObject.optJSONArray( "promotions" ), modelService );
		this.exchangeRate     = new ExchangeRateModel( responseObject.getJSONObject( "exchangeRate" ), modelService );
		this.appRewards       = new AppRewardsModel( responseObject.optJSONObject( "appRewards" ) );
	}
	
	@Override
	public String getRawData()
	{
		return rawData;
	}
	
	@Override
	public String getApiVersion()
	{
		return apiVersion;
	}
	
	@Override
	public boolean isObsoleteApi()
	{
		return isObsoleteApi;
	}
	
	@Override
	public boolean isMessagesEnabled()
	{
		return isMessagesEnabled;
	}
	
	@Override
	public int getUnreadMessageCount()
	{
		return unreadMessageCount;
	}
	
	@Override
	public long getTimestamp()
	{
		return timestamp;
	}
	
	@Override
	public long getExpiration()
	{
		return expiration;
	}
	
	@Override
	public IOneRewardConfigModel getConfig()
	{
		return config;
	}
	
	@Override
	public IStatusChangeModel getStatusChangeEvent()
	{
		return statusChangeEvent;
	}
	
	@Override
	public IStatusModel getStatus()
	{
		return status;
	}
	
	@Override
	public List<IPromotionModel> getPromotions()
	{
		return getPromotionsModel().getPromotions();
	}
	
	@Override
	public IPromotionsModel getPromotionsModel()
	{
		return promotionsModel;
	}
	
	@Override
	public IExchangeRateModel getExchangeRate()
	{
		return exchangeRate;
	}
	
	@Override
	public IAppRewardsModel getAppRewards()
	{
		return appRewards;
	}
	
}
