package cydezo;

public class GraphResponseCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.facebook.GraphRequest.Callback
{
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_onCompleted:(Lcom/facebook/GraphResponse;)V:GetOnCompleted_Lcom_facebook_GraphResponse_Handler:Com.Facebook.GraphRequest/ICallbackInvoker, Bindings.Facebook.Core.Android\n" +
			"";
		mono.android.Runtime.register ("Facebook.XA.Callbacks.GraphResponseCallback, Facebook.XA", GraphResponseCallback.class, __md_methods);
	}


	public GraphResponseCallback ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == GraphResponseCallback.class)
			mono.android.TypeManager.Activate ("Facebook.XA.Callbacks.GraphResponseCallback, Facebook.XA", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onCompleted (com.facebook.GraphResponse response)
	{
		n_onCompleted (response);
	}

	private native void n_onCompleted (com.facebook.GraphResponse response);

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
		// A clear that runs before any add finds refList null and does nothing.
		if (refList != null)
			refList.clear ();
	}
}
