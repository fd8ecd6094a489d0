/*
 * Java peer for NetworkProvider.NetworkListener that passes each onChanged int to native code;
 * registration happens once in the static initializer, and each instance of exactly this class
 * activates its managed counterpart on construction.
 */
package mono.com.vungle.warren.utility;

public class NetworkProvider_NetworkListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.vungle.warren.utility.NetworkProvider.NetworkListener
{
/** @internal */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChanged:(I)V:GetOnChanged_IHandler:Com.Vungle.Warren.Utility.NetworkProvider/INetworkListenerInvoker, pam_vungle_adapter\n" +
			"";
		mono.android.Runtime.register ("Com.Vungle.Warren.Utility.NetworkProvider+INetworkListenerImplementor, pam_vungle_adapter", NetworkProvider_NetworkListenerImplementor.class, __md_methods);
	}


	public NetworkProvider_NetworkListenerImplementor ()
	{
		super ();
		if (getClass () == NetworkProvider_NetworkListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Vungle.Warren.Utility.NetworkProvider+INetworkListenerImplementor, pam_vungle_adapter", "", this, new java.lang.Object[] {  });
	}


	public void onChanged (int type)
	{
		n_onChanged (type);
	}

	private native void n_onChanged (int type);

	/**
	 * Holds strong references for the managed peer and stays null until the first
	 * monodroidAddReference call.
	 */
	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing before any add does nothing, and the emptied list is kept for reuse.
		if (refList != null)
			refList.clear ();
	}
}
