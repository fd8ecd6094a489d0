/*
 * Pairs a status change with the previous status id and its transaction.
 */
package com.melvaren.one.reward.models;

public interface IStatusChangeModel
{
	int getPreviousStatusId();
	
	/** The transaction that changed the status */
	ITransactionEventModel getEvent();
}
