/*
 * Relays ContentObserver change notifications into the Mono runtime. The observer is built on the
 * given Handler, the class is registered with a one-entry method table at load, and onChange
 * forwards the self-change flag to native code.
 */
package jalvifen;

public class ContentObserverProxy
	extends android.database.ContentObserver
	implements
		mono.android.IGCUserPeer
{
/** @hide */
	public static final String __md_methods;
	static {
		__md_methods = 
			"n_onChange:(Z)V:GetOnChange_ZHandler\n" +
			"";
		mono.android.Runtime.register ("SM.XA.Common.Utils.ContentObserverProxy, SM.XA.Common", ContentObserverProxy.class, __md_methods);
	}


	public ContentObserverProxy (android.os.Handler handler)
	{
		super (handler);
		// The handler is also passed to activation under its managed type name, so the managed
		// peer receives the same Handler; subclasses skip this.
		if (getClass () == ContentObserverProxy.class)
			mono.android.TypeManager.Activate ("SM.XA.Common.Utils.ContentObserverProxy, SM.XA.Common", "Android.OS.Handler, Mono.Android", this, new java.lang.Object[] { handler });
	}


	public void onChange (boolean selfChange)
	{
		n_onChange (selfChange);
	}

	private native void n_onChange (boolean selfChange);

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
