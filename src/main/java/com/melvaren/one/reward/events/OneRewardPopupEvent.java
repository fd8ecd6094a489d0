/*
 * Event for the reward popup, with type strings for closing, timeout, widget data, received data
 * and completion.
 */
package com.melvaren.one.reward.events;

import com.melvaren.events.Event;

public class OneRewardPopupEvent extends Event
{
	
	public static final String CLOSE             = "OneRewardPopupEvent.close";
	public static final String TIMEOUT           = "OneRewardPopupEvent.timeout";
	public static final String UPDATE_WIDGET_DATA= "OneRewardPopupEvent.updateWidgetData";
	public static final String DATA_RECEIVED     = "OneRewardPopupEvent.dataReceived";
	public static final String COMPLETE			 = "OneRewardPopupEvent.complete";
	
	public OneRewardPopupEvent( String type, Object data )
	{
		super( type, data );
	}
	
	public OneRewardPopupEvent( String type, Object data, int errorcode )
	{
		super( type, data, errorcode );
	}
	
	/**
	 * The payload is cast to String, so a popup event built with any other data object throws
	 * ClassCastException when its data is read.
	 */
	@Override
	public String getData()
	{
		return (String)_data;
	}
	
}
