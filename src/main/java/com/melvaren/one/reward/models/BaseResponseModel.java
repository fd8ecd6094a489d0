/*
 * Abstract base whose two readers throw JSONException on bad input, so a subclass constructor can
 * let one bad key abort its whole parse.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the models parsed from the server's JSON, with the readers they share.
 */
abstract class BaseResponseModel
{
	/* package */BaseResponseModel()
	{
	}
	
	/* package */BaseResponseModel( JSONObject response ) throws JSONException
	{
	}
	
	/*
	 * Throws when the key is missing or JSON null, where getString would return "null"; "" is kept
	 */
	protected String getMandatoryString( JSONObject response, String key ) throws JSONException
	{
		if( response.isNull( key ) )
		{
			throw new JSONException( key + " is mandatory" );
		}
		return response.getString( key );
	}
	
	protected float getFloatValue( JSONObject response, String key ) throws JSONException
	{
		// getDouble also accepts numeric strings and throws when the key is missing. The cast then
		// drops precision beyond float.
		return (float)response.getDouble( key );
	}
}
