/*
 * value starts false. The callee sets it, and the caller reads it after the call returns.
 */
package com.melvaren.one.reward.models;

/**
 * Mutable flag for a second result, e.g. whether reward credits were trimmed to the cap.
 */
public class BoolWrapper
{
	public boolean value;
}
