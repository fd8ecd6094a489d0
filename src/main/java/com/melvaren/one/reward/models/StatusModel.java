/*
 * Parses the user's status block: current status id, point totals, expiration and change times,
 * the status expected after expiry, and optional fields for a linked account. The model service
 * passed in only decides which key holds the current-year points, and all values are read once in
 * the constructor.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class StatusModel extends BaseResponseModel implements IStatusModel
{
	   
	private final int  statusId;
	private final long statusPoints;
	private final long statusPointsInCurrentYear;
	private final long statusPointsUntilStatusUp;
	private final long statusExpiration;
	private final long statusPointsExpiration;
	private final long lastStatusChangeTime;
	private final int  statusIdPostExpiration;
	private final boolean trEnabled;
	private final String trAccountId;
	private final String trNumber;
	
	/* package */StatusModel( JSONObject statusResponse, OneRewardModelService modelService ) throws JSONException
	{
		super( statusResponse );
		
		statusId                    = statusResponse.getInt( "statusId" );
		statusPoints                = statusResponse.getLong( "statusPoints" );
		// The obsolete API sends this total under statusPointsCurrent and the newer API under
		// statusPointsCurrentYear; if the key for the current flag is absent, getLong throws.
		statusPointsInCurrentYear   = statusResponse.getLong( modelService.isObsoleteApi() ? "statusPointsCurrent" : "statusPointsCurrentYear" );
		statusPointsUntilStatusUp   = statusResponse.getLong( "statusPointsUntilStatusUp" );
		statusExpiration            = statusResponse.getLong( "statusExpiration" );
		statusPointsExpiration      = statusResponse.getLong( "statusPointsExpiration" );
		lastStatusChangeTime        = statusResponse.getLong( "lastStatusChangeTime" );
		statusIdPostExpiration      = statusResponse.getInt( "statusIdPostExpiration" );
		// Only a value of 1 enables it; a missing key counts as 0 and so as false.
		trEnabled                     = statusResponse.optInt("trEnabled",0) == 1;
		// Missing account fields default to empty strings, which isTotalRewardsAccountAttached
		// treats as not attached.
		trAccountId                 = statusResponse.optString("trAccountId", "");
		trNumber                     = statusResponse.optString("trNumber", "");
	}
	
	@Override
	public int getStatusId()
	{
		return statusId;
	}
	
	@Override
	public long getStatusPoints()
	{
		return statusPoints;
	}
	
	@Override
	public long getStatusPointsInCurrentYear()
	{
		return statusPointsInCurrentYear;
	}
	
	@Override
	public long getStatusPointsUntilStatusUp()
	{
		return statusPointsUntilStatusUp;
	}
	
	@Override
	public long getStatusExpiration()
	{
		return statusExpiration;
	}
	
	@Override
	public long getStatusPointsExpiration()
	{
		return statusPointsExpiration;
	}
	
	@Override
	public long getLastStatusChangeTime()
	{
		return lastStatusChangeTime;
	}

	@Override
	public int getStatusIdPostExpiration()
	{
		return statusIdPostExpiration;
	}
	
	@Override
	public boolean isTrEnabled() 
	{
		return trEnabled;
	}
	
	/**
	 * Same as {@link IStatusModel#isTrEnabled()}
	 */
	@SuppressWarnings("deprecation")
	@Override
	public boolean getTrEnabled()
	{
		return isTrEnabled();
	}

	@Override
	public String getTrAccountId()
	{
		return trAccountId;
	}

	@Override
	public String getTrNumber()
	{
		return trNumber;
	}

	@Override
	public boolean isTotalRewardsAccountAttached()
	{
		// Attached means a non-empty account id; trNumber and trEnabled are not consulted.
		return null != trAccountId && !"".equals( trAccountId );
	}
}
