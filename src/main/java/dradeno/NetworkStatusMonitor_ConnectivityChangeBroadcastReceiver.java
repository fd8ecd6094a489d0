/*
 * Receives broadcasts and hands each context and intent, unchanged, to a native method handled in
 * the Mono runtime. The static block registers the class with that one-entry method table when the
 * class loads, and the constructor links each new instance to its managed peer.
 */
package dradeno;

public class NetworkStatusMonitor_ConnectivityChangeBroadcastReceiver
	extends android.content.BroadcastReceiver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onReceive:(Landroid/content/Context;Landroid/content/Intent;)V:GetOnReceive_Landroid_content_Context_Landroid_content_Intent_Handler\n" +
			"";
		mono.android.Runtime.register ("Core.Network.NetworkStatusMonitor+ConnectivityChangeBroadcastReceiver, Core.XA", NetworkStatusMonitor_ConnectivityChangeBroadcastReceiver.class, __md_methods);
	}


	public NetworkStatusMonitor_ConnectivityChangeBroadcastReceiver ()
	{
		super ();
		// A subclass skips this step; only an exact instance is activated, with no constructor
		// arguments.
		if (getClass () == NetworkStatusMonitor_ConnectivityChangeBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Core.Network.NetworkStatusMonitor+ConnectivityChangeBroadcastReceiver, Core.XA", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	public void monodroidClearReferences ()
	{
		// Clearing before any add does nothing, because the list is only created by
		// monodroidAddReference.
		if (refList != null)
			refList.clear ();
	}
}
