package obtalin;

public class AndroidWebViewClient
	extends android.webkit.WebViewClient
	implements
		mono.android.IGCUserPeer
{
	public static final String __md_methods;
	static {
		// Registers the native methods with their managed counterparts
		__md_methods = 
			"n_shouldOverrideUrlLoading:(Landroid/webkit/WebView;Ljava/lang/String;)Z:GetShouldOverrideUrlLoading_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"n_onReceivedSslError:(Landroid/webkit/WebView;Landroid/webkit/SslErrorHandler;Landroid/net/http/SslError;)V:GetOnReceivedSslError_Landroid_webkit_WebView_Landroid_webkit_SslErrorHandler_Landroid_net_http_SslError_Handler\n" +
			"n_onPageFinished:(Landroid/webkit/WebView;Ljava/lang/String;)V:GetOnPageFinished_Landroid_webkit_WebView_Ljava_lang_String_Handler\n" +
			"";
		mono.android.Runtime.register ("SM.XA.Common.WebViewPopup.AndroidWebViewClient, SM.XA.Common", AndroidWebViewClient.class, __md_methods);
	}


	public AndroidWebViewClient ()
	{
		super ();
		// Only create the managed peer when this exact class is instantiated
		if (getClass () == AndroidWebViewClient.class)
			mono.android.TypeManager.Activate ("SM.XA.Common.WebViewPopup.AndroidWebViewClient, SM.XA.Common", "", this, new java.lang.Object[] {  });
	}


	/**
	 * The second string names the managed parameter type, which selects the managed constructor
	 * taking that MainActivity type. The activity itself travels in the argument array.
	 */
	public AndroidWebViewClient (crc6482597ab58ffda2b7.MainActivity activity)
	{
		super ();
		if (getClass () == AndroidWebViewClient.class)
			mono.android.TypeManager.Activate ("SM.XA.Common.WebViewPopup.AndroidWebViewClient, SM.XA.Common", "SM.XA.Common.MainActivity, SM.XA.Common", this, new java.lang.Object[] { activity });
	}

	@Override
	public boolean shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url)
	{
		// The boolean comes straight from managed code. Returning true tells the WebView that the
		// load was handled and it should not load the URL itself, while false lets it proceed.
		return n_shouldOverrideUrlLoading (view, url);
	}

	private native boolean n_shouldOverrideUrlLoading (android.webkit.WebView view, java.lang.String url);


	@Override
	public void onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error)
	{
		// The SslErrorHandler is passed on untouched and the base method is not called, so whether
		// the load proceeds or is cancelled depends on what managed code calls on it.
		n_onReceivedSslError (view, handler, error);
	}

	private native void n_onReceivedSslError (android.webkit.WebView view, android.webkit.SslErrorHandler handler, android.net.http.SslError error);


	@Override
	public void onPageFinished (android.webkit.WebView view, java.lang.String url)
	{
		n_onPageFinished (view, url);
	}

	private native void n_onPageFinished (android.webkit.WebView view, java.lang.String url);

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
