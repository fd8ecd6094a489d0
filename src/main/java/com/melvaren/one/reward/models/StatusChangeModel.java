/*
 * Parses a status-change entry: the previous status id and the nested event object, which
 * TransactionEventModel parses; getJSONObject throws when event is missing.
 */
package com.melvaren.one.reward.models;

import org.json.JSONException;
import org.json.JSONObject;

class StatusChangeModel extends BaseResponseModel implements IStatusChangeModel
{
	private int                 previousStatusId;
	private ITransactionEventModel   event;
	
	/* package */StatusChangeModel( JSONObject statusChangeResponse ) throws JSONException
	{
		super( statusChangeResponse );
		this.previousStatusId = statusChangeResponse.getInt( "previousStatusId" );
		this.event            = new TransactionEventModel( statusChangeResponse.getJSONObject( "event" ) );
	}
	
	@Override
	public int getPreviousStatusId()
	{
		return previousStatusId;
	}
	
	@Override
	public ITransactionEventModel getEvent()
	{
		return this.event;
	}
}
