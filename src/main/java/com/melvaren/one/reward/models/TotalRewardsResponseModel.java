/*
 * Wraps a raw JSON reply made of a header and a body and reads fields on demand instead of at
 * construction. Most getters throw JSONException when a key is missing, while the two balance
 * getters return zero instead, so getRewardCreditsBalance never throws JSONException.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalRewardsResponseModel
{
	private JSONObject _obj;
	
	public String rawData;
	//-------------------------------------------------------------------------------
	//  Constructor
	//-------------------------------------------------------------------------------
	
	public TotalRewardsResponseModel( JSONObject obj )
	{
		// A null argument leaves _obj null; every getter but getObj then throws
		// NullPointerException.
		if( obj != null )
			_obj = obj;
	}
	
	//-------------------------------------------------------------------------------
	//  Public API
	//-------------------------------------------------------------------------------
	
	public int getResultCode()throws JSONException
	{
		return _obj.getJSONObject("header").getInt("resultCode");
	}
	
	public String getResultMessage()throws JSONException
	{
		return _obj.getJSONObject("header").getString("resultMessage");
	}
	
	public String getFirstName()throws JSONException
	{
		return _obj.getJSONObject("body").getString("firstName");
	}
	
	public String getLastName()throws JSONException
	{
		return _obj.getJSONObject("body").getString("lastName");
	}
	
	public String getTierCode()throws JSONException
	{
		return _obj.getJSONObject("body").getString("tierCode");
	}
	
	public int getPostedRCBalance()
	{
		try{
			// The body lookup sits inside the try as well, so a missing body also yields zero.
			return _obj.getJSONObject("body").getInt("postedRCBalance");
		}
		catch(JSONException e){
			// missing or invalid value counts as zero
		}
		return 0;
	}


	public int getUnpostedRCBalance()
	{
		try{
			return _obj.getJSONObject("body").getInt("unpostedRCBalance");
		}
		catch(JSONException e){
			// missing or invalid value counts as zero
		}
		return 0;
	}

	public int getRewardCreditsBalance()
	{
		// Example: a posted balance of 300 and a missing unposted balance give 300.
		return getPostedRCBalance() + getUnpostedRCBalance();
	}
			
	public boolean getIsIDVerified()throws JSONException
	{
		// Only the integer 1 counts as verified; any other number returns false.
		return (_obj.getJSONObject("body").getInt("isIDVerified") == 1);
	}		

	public JSONObject getObj()
	{
		return _obj;
	}
}
