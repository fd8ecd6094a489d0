/*
 * Package-private, so outside code sees it only as IAppRewardsModel.
 */
package com.melvaren.one.reward.models;

import org.json.JSONObject;

class AppRewardsModel implements IAppRewardsModel
{
	/* package */AppRewardsModel( JSONObject appRewardsResponse )
	{
	}
}
