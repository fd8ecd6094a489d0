/*
 * Implements the Appboy in-app message manager listener by forwarding each callback to a native
 * method handled in the Mono runtime. The static block registers the class and a nine-entry method
 * table at load time, and the constructor activates the managed peer for exact instances. Void
 * callbacks return nothing. The boolean and InAppMessageOperation callbacks return whatever the
 * native side produces, so the managed implementation determines the value handed back to the
 * Appboy caller. refList keeps Java objects reachable on behalf of the peer.
 */
package mono.com.appboy.ui.inappmessage.listeners;

public class IInAppMessageManagerListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener
{
/** @hide */
	public static final String __md_methods;
	static {
		// Entries are sorted by method name. Each gives the native name, its JNI signature, a
		// handler name and the invoker type, and the concatenation ends with an empty string.
		__md_methods = 
			"n_afterInAppMessageViewClosed:(Lcom/appboy/models/IInAppMessage;)V:GetAfterInAppMessageViewClosed_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_afterInAppMessageViewOpened:(Landroid/view/View;Lcom/appboy/models/IInAppMessage;)V:GetAfterInAppMessageViewOpened_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_beforeInAppMessageDisplayed:(Lcom/appboy/models/IInAppMessage;)Lcom/appboy/ui/inappmessage/InAppMessageOperation;:GetBeforeInAppMessageDisplayed_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_beforeInAppMessageViewClosed:(Landroid/view/View;Lcom/appboy/models/IInAppMessage;)V:GetBeforeInAppMessageViewClosed_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_beforeInAppMessageViewOpened:(Landroid/view/View;Lcom/appboy/models/IInAppMessage;)V:GetBeforeInAppMessageViewOpened_Landroid_view_View_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageButtonClicked:(Lcom/appboy/models/IInAppMessage;Lcom/appboy/models/MessageButton;Lcom/appboy/ui/inappmessage/InAppMessageCloser;)Z:GetOnInAppMessageButtonClicked_Lcom_appboy_models_IInAppMessage_Lcom_appboy_models_MessageButton_Lcom_appboy_ui_inappmessage_InAppMessageCloser_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageClicked:(Lcom/appboy/models/IInAppMessage;Lcom/appboy/ui/inappmessage/InAppMessageCloser;)Z:GetOnInAppMessageClicked_Lcom_appboy_models_IInAppMessage_Lcom_appboy_ui_inappmessage_InAppMessageCloser_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageDismissed:(Lcom/appboy/models/IInAppMessage;)V:GetOnInAppMessageDismissed_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"n_onInAppMessageReceived:(Lcom/appboy/models/IInAppMessage;)Z:GetOnInAppMessageReceived_Lcom_appboy_models_IInAppMessage_Handler:Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerInvoker, AppboyPlatform.AndroidBinding\n" +
			"";
		mono.android.Runtime.register ("Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerImplementor, AppboyPlatform.AndroidBinding", IInAppMessageManagerListenerImplementor.class, __md_methods);
	}


	public IInAppMessageManagerListenerImplementor ()
	{
		super ();
		// Subclass instances skip activation; an exact instance is activated with an empty
		// signature and an empty argument array.
		if (getClass () == IInAppMessageManagerListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Appboy.UI.Inappmessage.Listeners.IInAppMessageManagerListenerImplementor, AppboyPlatform.AndroidBinding", "", this, new java.lang.Object[] {  });
	}


	public void afterInAppMessageViewClosed (com.appboy.models.IInAppMessage message)
	{
		n_afterInAppMessageViewClosed (message);
	}

	/**
	 * Native methods like this one are bound through the table registered in the static block.
	 */
	private native void n_afterInAppMessageViewClosed (com.appboy.models.IInAppMessage message);


	/**
	 * View and message are forwarded in the same order the interface supplies them.
	 */
	public void afterInAppMessageViewOpened (android.view.View view, com.appboy.models.IInAppMessage message)
	{
		n_afterInAppMessageViewOpened (view, message);
	}

	private native void n_afterInAppMessageViewOpened (android.view.View view, com.appboy.models.IInAppMessage message);


	/**
	 * The returned operation comes straight from the native call; no default is substituted, so a
	 * null result is passed on as is.
	 */
	public com.appboy.ui.inappmessage.InAppMessageOperation beforeInAppMessageDisplayed (com.appboy.models.IInAppMessage message)
	{
		return n_beforeInAppMessageDisplayed (message);
	}

	private native com.appboy.ui.inappmessage.InAppMessageOperation n_beforeInAppMessageDisplayed (com.appboy.models.IInAppMessage message);


	public void beforeInAppMessageViewClosed (android.view.View view, com.appboy.models.IInAppMessage message)
	{
		n_beforeInAppMessageViewClosed (view, message);
	}

	private native void n_beforeInAppMessageViewClosed (android.view.View view, com.appboy.models.IInAppMessage message);


	public void beforeInAppMessageViewOpened (android.view.View view, com.appboy.models.IInAppMessage message)
	{
		n_beforeInAppMessageViewOpened (view, message);
	}

	private native void n_beforeInAppMessageViewOpened (android.view.View view, com.appboy.models.IInAppMessage message);


	/**
	 * The boolean is the native side's answer, returned unchanged; the message, button and closer
	 * are all forwarded with it.
	 */
	public boolean onInAppMessageButtonClicked (com.appboy.models.IInAppMessage message, com.appboy.models.MessageButton button, com.appboy.ui.inappmessage.InAppMessageCloser closer)
	{
		return n_onInAppMessageButtonClicked (message, button, closer);
	}

	private native boolean n_onInAppMessageButtonClicked (com.appboy.models.IInAppMessage message, com.appboy.models.MessageButton button, com.appboy.ui.inappmessage.InAppMessageCloser closer);


	/**
	 * Same pattern as the button callback, without a button: the native boolean is returned as is.
	 */
	public boolean onInAppMessageClicked (com.appboy.models.IInAppMessage message, com.appboy.ui.inappmessage.InAppMessageCloser closer)
	{
		return n_onInAppMessageClicked (message, closer);
	}

	private native boolean n_onInAppMessageClicked (com.appboy.models.IInAppMessage message, com.appboy.ui.inappmessage.InAppMessageCloser closer);


	public void onInAppMessageDismissed (com.appboy.models.IInAppMessage message)
	{
		n_onInAppMessageDismissed (message);
	}

	private native void n_onInAppMessageDismissed (com.appboy.models.IInAppMessage message);


	/**
	 * Returns the native result unchanged to the listener's caller.
	 */
	public boolean onInAppMessageReceived (com.appboy.models.IInAppMessage message)
	{
		return n_onInAppMessageReceived (message);
	}

	private native boolean n_onInAppMessageReceived (com.appboy.models.IInAppMessage message);

	private java.util.ArrayList refList;
	/**
	 * References accumulate until monodroidClearReferences; the list is allocated on the first
	 * add.
	 */
	public void monodroidAddReference (java.lang.Object obj)
	{
		if (refList == null)
			refList = new java.util.ArrayList ();
		refList.add (obj);
	}

	/**
	 * Clearing keeps the list object for reuse and does nothing if nothing was ever added.
	 */
	public void monodroidClearReferences ()
	{
		if (refList != null)
			refList.clear ();
	}
}
