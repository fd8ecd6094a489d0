/*
 * Parses the config section of a reward response into fixed settings: endpoint and key strings,
 * the retry count and backoff, points for new users, the reward-credits cap and a list of status
 * brackets. Every field is read once in the constructor; getInt and getJSONArray throw
 * JSONException on a missing key, so the object is only built when those values are present.
 */
package com.melvaren.one.reward.models;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class OneRewardConfigModel extends BaseResponseModel implements IOneRewardConfigModel
{
	private String                      trVersion;
	private String                  cdnWebsiteUrl;
	private int                statusChangeRetryCount;
	private int                        retryBackoff;
	private String                          trUrl;
	private String                       trApiKey;
	private int                  newUserStatusPoints;
	private List<IStatusBracketModel>       statuses;
	private int                     rewardCreditsCap;
	
	/* package */OneRewardConfigModel( JSONObject configResponse ) throws JSONException
	{
		super( configResponse );
		
		trVersion              = getMandatoryString( configResponse, "trVersion" );
		cdnWebsiteUrl          = getMandatoryString( configResponse, "cdnWebsiteUrl" );
		statusChangeRetryCount = configResponse.getInt( "statusChangeRetryCount" );
		retryBackoff           = configResponse.getInt( "retryBackoff" );
		trUrl                  = getMandatoryString( configResponse, "trUrl" );
		trApiKey               = getMandatoryString( configResponse, "trApiKey" );
		newUserStatusPoints    = configResponse.getInt( "newUserStatusPoints" );
		// getJSONArray already throws on a missing key, so the null check in extractStatuses only
		// matters for an explicit null passed in directly.
		statuses               = extractStatuses( configResponse.getJSONArray( "statuses" ) );
        
        rewardCreditsCap = configResponse.getInt("rewardCreditsCap");
	}
	
	@Override
	public String getTrVersion()
	{
		return trVersion;
	}

	@Override
	public String getCdnWebsiteUrl()
	{
		return cdnWebsiteUrl;
	}

	@Override
	public int getStatusChangeRetryCount()
	{
		return statusChangeRetryCount;
	}

	@Override
	public int getRetryBackoff()
	{
		return retryBackoff;
	}

	@Override
	public String getTrUrl()
	{
		return trUrl;
	}

	@Override
	public String getTrApiKey()
	{
		return trApiKey;
	}

	@Override
	public int getNewUserStatusPoints()
	{
		return newUserStatusPoints;
	}

	@Override
	public List<IStatusBracketModel> getStatuses()
	{
		// Returns the list itself, not a copy, so callers share the same list with this model.
		return statuses;
	}
    
    @Override
    public int getRewardCreditsCap()
    {
        return rewardCreditsCap;
    }
	
	private List<IStatusBracketModel> extractStatuses( JSONArray statusesResponse ) throws JSONException
	{
		if( null == statusesResponse )
		{
			throw new JSONException( "statuses can't be null" );
		}
		
		List<IStatusBracketModel> statuses = new ArrayList<IStatusBracketModel>();
		int length = statusesResponse.length();
		for( int i = 0; i < length; ++i )
		{
			// Brackets keep the array's order, and an empty array yields an empty list; any
			// malformed entry aborts the whole config parse.
			statuses.add( new StatusBracketModel( statusesResponse.getJSONObject( i ) ) );
		}
		
		return statuses;
	}
}
