/*
 * The Application peer for the managed app. The constructor gives this Application to
 * MonoPackageManager as its context before any lifecycle call, and onCreate goes straight to
 * native n_onCreate.
 */
package crc6482597ab58ffda2b7;

/**
 * Java peer for the managed application class SM.XA.Common.MainApplication. onCreate is forwarded
 * to the native handler listed in __md_methods.
 */
public class MainApplication
	extends android.app.Application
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

	public MainApplication ()
	{
		mono.MonoPackageManager.setContext (this);
	}


	public void onCreate ()
	{
		n_onCreate ();
	}

	private native void n_onCreate ();

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add and holds the objects until
		// monodroidClearReferences empties it.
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
