/*
 * Read-only view of one parsed response: the raw body, API version, timing, config, status,
 * promotions in two forms and the exchange rate.
 */
package com.melvaren.one.reward.models;

import java.util.List;

/**
 * The widget data returned by the server for a user.
 */
public interface IOneRewardResponseModel
{
	/** The response body as received */
	String getRawData();
	
	/** "oneApiVersion", "1.0" when absent */
	String getApiVersion();
	
	/** API versions 1.0 and 1.1 use the older field names */
	boolean isObsoleteApi();
	
	boolean isMessagesEnabled();
	
	int getUnreadMessageCount();
	
	/** Server time of the response, epoch seconds */
	long getTimestamp();
	
	/** Epoch seconds */
	long getExpiration();
	
	IOneRewardConfigModel getConfig();
	
	/** null unless the status changed */
	IStatusChangeModel getStatusChangeEvent();
	
	IStatusModel getStatus();
	
	/**
	 * Lists the promotions directly, while getPromotionsModel adds totals over the active ones.
	 */
	List<IPromotionModel> getPromotions();
	
	IPromotionsModel getPromotionsModel();
	
	IExchangeRateModel getExchangeRate();
	
	IAppRewardsModel getAppRewards();
}
