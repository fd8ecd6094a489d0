/*
 * A Java Activity peer that hands its work to managed code. The static block registers the class
 * under the managed type name with its method list, the constructor activates the managed object,
 * and onCreate goes straight to native n_onCreate.
 */
package crc6482597ab58ffda2b7;

/**
 * Java peer for the managed activity SM.XA.Common.MainActivity. onCreate is forwarded to the
 * native handler listed in __md_methods.
 */
public class MainActivity
	extends android.app.Activity
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCreate:(Landroid/os/Bundle;)V:GetOnCreate_Landroid_os_Bundle_Handler\n" +
			"";
		mono.android.Runtime.register ("SM.XA.Common.MainActivity, SM.XA.Common", MainActivity.class, __md_methods);
	}


	public MainActivity ()
	{
		super ();
		// Only this exact class activates here; subclasses skip it.
		if (getClass () == MainActivity.class)
			mono.android.TypeManager.Activate ("SM.XA.Common.MainActivity, SM.XA.Common", "", this, new java.lang.Object[] {  });
	}


	public void onCreate (android.os.Bundle savedInstanceState)
	{
		n_onCreate (savedInstanceState);
	}

	private native void n_onCreate (android.os.Bundle savedInstanceState);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The list is created on the first add and holds the objects until
		// monodroidClearReferences.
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
