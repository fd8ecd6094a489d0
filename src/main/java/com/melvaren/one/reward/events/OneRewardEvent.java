/*
 * Event that carries a parsed reward response: the three type strings say what happened, and
 * getData casts the stored payload to IOneRewardResponseModel, so whoever dispatches it must pass
 * that model, or null, as data.
 */
package com.melvaren.one.reward.events;

import com.melvaren.events.Event;
import com.melvaren.one.reward.models.IOneRewardResponseModel;

public class OneRewardEvent extends Event
{
	
	public static final String RECEIVED      = "OneRewardEvent.received";
	public static final String ERROR         = "OneRewardEvent.error";
	public static final String STATUS_CHANGE = "OneRewardEvent.statusChange";
	
	public OneRewardEvent( String type, Object data )
	{
		super( type, data );
	}
	
	public OneRewardEvent( String type, Object data, int errorcode )
	{
		super( type, data, errorcode );
	}
	
	@Override
	public IOneRewardResponseModel getData()
	{
		return (IOneRewardResponseModel)_data;
	}
	
}
