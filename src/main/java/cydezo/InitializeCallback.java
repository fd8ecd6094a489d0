package cydezo;

public class InitializeCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.facebook.FacebookSdk.InitializeCallback
{
	/**
	 * Holds a single registration entry, for n_onInitialized.
	 */
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_onInitialized:()V:GetOnInitializedHandler:Com.Facebook.FacebookSdk/IInitializeCallbackInvoker, Bindings.Facebook.Core.Android\n" +
			"";
		mono.android.Runtime.register ("Facebook.XA.Callbacks.InitializeCallback, Facebook.XA", InitializeCallback.class, __md_methods);
	}


	public InitializeCallback ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == InitializeCallback.class)
			mono.android.TypeManager.Activate ("Facebook.XA.Callbacks.InitializeCallback, Facebook.XA", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onInitialized ()
	{
		n_onInitialized ();
	}

	private native void n_onInitialized ();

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
