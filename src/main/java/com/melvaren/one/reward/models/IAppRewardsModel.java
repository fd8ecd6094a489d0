package com.melvaren.one.reward.models;

/**
 * The response's optional "appRewards" entry.
 */
public interface IAppRewardsModel
{
}
