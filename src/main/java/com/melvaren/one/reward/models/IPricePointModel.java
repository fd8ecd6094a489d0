/*
 * One price band with its base rate and inclusive bounds.
 */
package com.melvaren.one.reward.models;

public interface IPricePointModel
{
	float getLowerBound();
	
	float getUpperBound();
	
	float getBaseRate();
	
	/** Both bounds inclusive, compared in cents */
	boolean isPriceInBound( float price );
}
