/*
 * Application subclass that registers itself with MonoPackageManager as the context in its
 * constructor, then forwards onCreate to the native n_onCreate. refList keeps Java objects
 * reachable until monodroidClearReferences empties it.
 */
package com.melravo;

import crc6482597ab58ffda2b7.MainApplication;

import mono.MonoPackageManager;

public class App
	extends MainApplication
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:()V:GetOnCreateHandler\n" +
			"";
	}

	public App ()
	{
		MonoPackageManager.setContext (this);
	}


	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
