/*
 * Lets Java code that expects a CacheManager.Listener call into the managed side: the static block
 * registers this class with mono.android.Runtime, the constructor activates its managed
 * counterpart, and onCacheChanged forwards straight to a native method. refList holds objects so
 * they stay reachable while this peer lives.
 */
package mono.com.vungle.warren.persistence;

public class CacheManager_ListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.vungle.warren.persistence.CacheManager.Listener
{
/** @internal */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onCacheChanged:()V:GetOnCacheChangedHandler:Com.Vungle.Warren.Persistence.CacheManager/IListenerInvoker, pam_vungle_adapter\n" +
			"";
		mono.android.Runtime.register ("Com.Vungle.Warren.Persistence.CacheManager+IListenerImplementor, pam_vungle_adapter", CacheManager_ListenerImplementor.class, __md_methods);
	}


	public CacheManager_ListenerImplementor ()
	{
		super ();
		// Activation runs only for this exact class, so a subclass instance skips it here.
		if (getClass () == CacheManager_ListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Vungle.Warren.Persistence.CacheManager+IListenerImplementor, pam_vungle_adapter", "", this, new java.lang.Object[] {  });
	}


	public void onCacheChanged ()
	{
		n_onCacheChanged ();
	}

	private native void n_onCacheChanged ();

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
