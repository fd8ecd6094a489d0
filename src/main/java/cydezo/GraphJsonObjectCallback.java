package cydezo;

public class GraphJsonObjectCallback
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.facebook.GraphRequest.GraphJSONObjectCallback
{
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_onCompleted:(Lorg/json/JSONObject;Lcom/facebook/GraphResponse;)V:GetOnCompleted_Lorg_json_JSONObject_Lcom_facebook_GraphResponse_Handler:Com.Facebook.GraphRequest/IGraphJSONObjectCallbackInvoker, Bindings.Facebook.Core.Android\n" +
			"";
		mono.android.Runtime.register ("Facebook.XA.Callbacks.GraphJsonObjectCallback, Facebook.XA", GraphJsonObjectCallback.class, __md_methods);
	}


	public GraphJsonObjectCallback ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == GraphJsonObjectCallback.class)
			mono.android.TypeManager.Activate ("Facebook.XA.Callbacks.GraphJsonObjectCallback, Facebook.XA", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onCompleted (org.json.JSONObject object, com.facebook.GraphResponse response)
	{
		// The JSON object is passed on as received, with no null check here, so a null from the
		// caller reaches the native side unchanged.
		n_onCompleted (object, response);
	}

	private native void n_onCompleted (org.json.JSONObject object, com.facebook.GraphResponse response);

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
