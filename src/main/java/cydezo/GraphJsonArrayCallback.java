package cydezo;

public class GraphJsonArrayCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.facebook.GraphRequest.GraphJSONArrayCallback
{
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_onCompleted:(Lorg/json/JSONArray;Lcom/facebook/GraphResponse;)V:GetOnCompleted_Lorg_json_JSONArray_Lcom_facebook_GraphResponse_Handler:Com.Facebook.GraphRequest/IGraphJSONArrayCallbackInvoker, Bindings.Facebook.Core.Android\n" +
			"";
		mono.android.Runtime.register ("Facebook.XA.Callbacks.GraphJsonArrayCallback, Facebook.XA", GraphJsonArrayCallback.class, __md_methods);
	}


	public GraphJsonArrayCallback ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == GraphJsonArrayCallback.class)
			mono.android.TypeManager.Activate ("Facebook.XA.Callbacks.GraphJsonArrayCallback, Facebook.XA", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onCompleted (org.json.JSONArray array, com.facebook.GraphResponse response)
	{
		n_onCompleted (array, response);
	}

	private native void n_onCompleted (org.json.JSONArray array, com.facebook.GraphResponse response);

	private java.util.ArrayList refList;
	@Override
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		// Duplicates are allowed, so an object added twice is held twice until the next clear.
		refList.add (obj);
	}

	@Override
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
