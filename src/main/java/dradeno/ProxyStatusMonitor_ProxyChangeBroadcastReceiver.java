/*
 * Hands each received broadcast's context and intent straight to a native handler. The static
 * block registers the class with the Mono runtime when it loads, and construction activates the
 * matching managed peer.
 */
package dradeno;

public class ProxyStatusMonitor_ProxyChangeBroadcastReceiver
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
		mono.android.Runtime.register ("Core.Network.ProxyStatusMonitor+ProxyChangeBroadcastReceiver, Core.XA", ProxyStatusMonitor_ProxyChangeBroadcastReceiver.class, __md_methods);
	}


	public ProxyStatusMonitor_ProxyChangeBroadcastReceiver ()
	{
		super ();
		// Only an exact instance triggers activation here; subclass instances skip it.
		if (getClass () == ProxyStatusMonitor_ProxyChangeBroadcastReceiver.class)
			mono.android.TypeManager.Activate ("Core.Network.ProxyStatusMonitor+ProxyChangeBroadcastReceiver, Core.XA", "", this, new java.lang.Object[] {  });
	}


	public void onReceive (android.content.Context context, android.content.Intent intent)
	{
		n_onReceive (context, intent);
	}

	private native void n_onReceive (android.content.Context context, android.content.Intent intent);

	private java.util.ArrayList refList;
	public void monodroidAddReference (java.lang.Object obj)
	{
		// The first add allocates the list and later adds append to it, duplicates included.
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
