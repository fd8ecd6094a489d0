package cydezo;

public class FacebookCallback_1
	extends java.lang.Object
	implements
		mono.android.IGCUserPeer,
		com.facebook.FacebookCallback
{
	/**
	 * One entry per native method, each newline-terminated line naming the method, its JNI
	 * signature, the handler getter and its declaring managed type.
	 */
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_onCancel:()V:GetOnCancelHandler:Com.Facebook.IFacebookCallbackInvoker, Bindings.Facebook.Common.Android\n" +
			"n_onError:(Lcom/facebook/FacebookException;)V:GetOnError_Lcom_facebook_FacebookException_Handler:Com.Facebook.IFacebookCallbackInvoker, Bindings.Facebook.Common.Android\n" +
			"n_onSuccess:(Ljava/lang/Object;)V:GetOnSuccess_Ljava_lang_Object_Handler:Com.Facebook.IFacebookCallbackInvoker, Bindings.Facebook.Common.Android\n" +
			"";
		mono.android.Runtime.register ("Facebook.XA.Callbacks.FacebookCallback`1, Facebook.XA", FacebookCallback_1.class, __md_methods);
	}


	public FacebookCallback_1 ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == FacebookCallback_1.class)
			mono.android.TypeManager.Activate ("Facebook.XA.Callbacks.FacebookCallback`1, Facebook.XA", "", this, new java.lang.Object[] {  });
	}

	@Override
	public void onCancel ()
	{
		n_onCancel ();
	}

	private native void n_onCancel ();


	@Override
	public void onError (com.facebook.FacebookException error)
	{
		n_onError (error);
	}

	private native void n_onError (com.facebook.FacebookException error);


	@Override
	public void onSuccess (java.lang.Object result)
	{
		n_onSuccess (result);
	}

	private native void n_onSuccess (java.lang.Object result);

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
