/*
 * Fields of one transaction; the amount is held as a string, not a number.
 */
package com.melvaren.one.reward.models;

public interface ITransactionEventModel
{
	long getTimestamp();
	
	String getSourceApp();
	
	String getSource();
	
	String getAmount();
	
	String getCurrency();
	
	String getTransactionId();
}
