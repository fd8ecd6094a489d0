/*
 * Parses one status bracket from the config's statuses array: a numeric id, a label and the
 * minimum point total for it, where getInt and getLong throw JSONException when their keys are
 * missing.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class StatusBracketModel extends BaseResponseModel implements IStatusBracketModel
{
	private int	   statusId;
	private String statusLabel;
	private long   minPoints;
	
	/* package */StatusBracketModel( JSONObject statusBracketResponse ) throws JSONException
	{
		super( statusBracketResponse );
		statusId     = statusBracketResponse.getInt( "statusId" );
		statusLabel  = getMandatoryString( statusBracketResponse, "statusLabel" );
		minPoints    = statusBracketResponse.getLong( "minPoints" );
	}
	
	@Override
	public int getStatusId()
	{
		return statusId;
	}
	
	@Override
	public String getStatusLabel()
	{
		return statusLabel;
	}
	
	@Override
	public long getMinPoints()
	{
		return minPoints;
	}
}
