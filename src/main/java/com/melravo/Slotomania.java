/*
 * Activity that registers its type with the Mono runtime once, when the class is loaded. Its
 * constructor then activates the managed peer only when the instance's class is exactly this
 * class. refList keeps referenced objects alive until it is cleared.
 */
package com.melravo;

public class Slotomania
	extends crc6482597ab58ffda2b7.MainActivity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("SM.GooglePlay.GoogleMainActivity, SM.GooglePlay", Slotomania.class, __md_methods);
	}

	public Slotomania ()
	{
		super ();
		// A subclass instance fails this exact-class check, so this constructor does not activate
		// it with this type's managed name.
		if (getClass () == Slotomania.class)
			mono.android.TypeManager.Activate ("SM.GooglePlay.GoogleMainActivity, SM.GooglePlay", "", this, new java.lang.Object[] {  });
	}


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
