/*
 * One status level with its id, label and minimum points.
 */
package com.melvaren.one.reward.models;

public interface IStatusBracketModel
{
	int getStatusId();
	
	String getStatusLabel();
	
	long getMinPoints();
}
