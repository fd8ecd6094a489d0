/*
 * Holds the rewards SDK's shared state, which package code sets: an obsolete-API flag, the config,
 * and the offset of the device clock from the server clock. From these it derives the current
 * device time and the current server time, both in whole seconds.
 */
package com.melvaren.one.reward.models;

class OneRewardModelService implements IOneRewardModelService
{
	private boolean               isObsoleteApi;
	private IOneRewardConfigModel config;
	private long                  clientServerTimeDifference;
	
	/* package */void setIsObsoleteApi( boolean isObsoleteApi )
	{
		this.isObsoleteApi = isObsoleteApi;
	}
	
	/* package */void setConfig( IOneRewardConfigModel config )
	{
		this.config = config;
	}
	
	/*
	 * Device time minus server time in seconds, positive when the device clock is ahead
	 */
	/* package */void setClientServerTimeDifference( long clientServerTimeDifference )
	{
		this.clientServerTimeDifference = clientServerTimeDifference;
	}
	
	@Override
	public boolean isObsoleteApi()
	{
		return isObsoleteApi;
	}
	
	@Override
	public long getCurrentTime()
	{
		return System.currentTimeMillis() / 1000;
	}
	
	@Override
	public long getCurrentTimestampOnServer()
	{
		// Subtracts the offset, so a device reading 1000 s that runs 30 s ahead gives 970.
		return getCurrentTime() - clientServerTimeDifference;
	}
	
	@Override
	public IOneRewardConfigModel getConfig()
	{
		return config;
	}
}
