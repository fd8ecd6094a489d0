/*
 * Event for a total-rewards reply, whose getData casts the payload to TotalRewardsResponseModel
 * for the received and error types.
 */
package com.melvaren.one.reward.events;

import com.melvaren.events.Event;
import com.melvaren.one.reward.models.TotalRewardsResponseModel;

public class TotalRewardsEvent extends Event
{
	
	public static final String RECEIVED = "TotalRewardsEvent.received";
	public static final String ERROR = "TotalRewardsEvent.error";
	
	public TotalRewardsEvent( String type, Object data )
	{
		super( type, data );
	}
	
	public TotalRewardsEvent( String type, Object data, int errorcode )
	{
		super( type, data, errorcode );
	}
	
	@Override
	public TotalRewardsResponseModel getData()
	{
		return (TotalRewardsResponseModel)_data;
	}
}
