/*
 * Java peer for AdContract.AdvertisementPresenter.EventListener whose two callbacks, onError and
 * onNext, each pass their arguments unchanged to a matching native method. Registration in the
 * static block comes before any instance exists, so the native methods are bound first. The
 * constructor then activates the managed type named in the register call, and the refList methods
 * let that side pin or release Java objects.
 */
package mono.com.vungle.warren.ui.contract;

public class AdContract_AdvertisementPresenter_EventListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.vungle.warren.ui.contract.AdContract.AdvertisementPresenter.EventListener
{
/** @internal */
	public static final String __md_methods;
	static {
		// One entry per native method, with its name, JNI signature, handler getter and invoker
		// type separated by colons and ended by a newline; for example
		// (Lcom/vungle/warren/error/VungleException;Ljava/lang/String;)V means two object
		// arguments and a void return.
		__md_methods = 
			"n_onError:(Lcom/vungle/warren/error/VungleException;Ljava/lang/String;)V:GetOnError_Lcom_vungle_warren_error_VungleException_Ljava_lang_String_Handler:Com.Vungle.Warren.UI.Contract.IAdContractAdvertisementPresenterEventListenerInvoker, pam_vungle_adapter\n" +
			"n_onNext:(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V:GetOnNext_Ljava_lang_String_Ljava_lang_String_Ljava_lang_String_Handler:Com.Vungle.Warren.UI.Contract.IAdContractAdvertisementPresenterEventListenerInvoker, pam_vungle_adapter\n" +
			"";
		mono.android.Runtime.register ("Com.Vungle.Warren.UI.Contract.IAdContractAdvertisementPresenterEventListenerImplementor, pam_vungle_adapter", AdContract_AdvertisementPresenter_EventListenerImplementor.class, __md_methods);
	}


	public AdContract_AdvertisementPresenter_EventListenerImplementor ()
	{
		super ();
		if (getClass () == AdContract_AdvertisementPresenter_EventListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Vungle.Warren.UI.Contract.IAdContractAdvertisementPresenterEventListenerImplementor, pam_vungle_adapter", "", this, new java.lang.Object[] {  });
	}


	public void onError (com.vungle.warren.error.VungleException exception, java.lang.String placementId)
	{
		n_onError (exception, placementId);
	}

	private native void n_onError (com.vungle.warren.error.VungleException exception, java.lang.String placementId);


	public void onNext (java.lang.String action, java.lang.String value, java.lang.String placementId)
	{
		n_onNext (action, value, placementId);
	}

	private native void n_onNext (java.lang.String action, java.lang.String value, java.lang.String placementId);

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
