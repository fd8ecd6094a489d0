/*
 * Java-side peer for a managed deferred app link handler. When the Facebook SDK calls
 * onDeferredAppLinkDataFetched, the call goes straight to a native method. The static block binds
 * that method to managed code when the class loads, so the binding is in place before any callback
 * can run. The no-argument constructor activates the managed object, and refList holds objects the
 * runtime asks this peer to keep reachable.
 */
package cydezo;

public class DeferedCompletionHandler
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.facebook.applinks.AppLinkData.CompletionHandler
{
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_onDeferredAppLinkDataFetched:(Lcom/facebook/applinks/AppLinkData;)V:GetOnDeferredAppLinkDataFetched_Lcom_facebook_applinks_AppLinkData_Handler:Com.Facebook.Applinks.AppLinkData/ICompletionHandlerInvoker, Bindings.Facebook.AppLinks.Android\n" +
			"";
		mono.android.Runtime.register ("Facebook.XA.Callbacks.DeferedCompletionHandler, Facebook.XA", DeferedCompletionHandler.class, __md_methods);
	}


	public DeferedCompletionHandler ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == DeferedCompletionHandler.class)
			mono.android.TypeManager.Activate ("Facebook.XA.Callbacks.DeferedCompletionHandler, Facebook.XA", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onDeferredAppLinkDataFetched (com.facebook.applinks.AppLinkData appLinkData)
	{
		n_onDeferredAppLinkDataFetched (appLinkData);
	}

	private native void n_onDeferredAppLinkDataFetched (com.facebook.applinks.AppLinkData appLinkData);

	/**
	 * Created lazily on the first monodroidAddReference, and emptied rather than dropped by
	 * monodroidClearReferences.
	 */
	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
