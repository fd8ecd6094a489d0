/*
 * Java peer for FullAdWidget.OnItemClickListener: onItemClicked forwards the clicked int id to a
 * native method that the static block registers with mono.android.Runtime, and the constructor
 * activates the managed type only for instances of exactly this class.
 */
package mono.com.vungle.warren.ui.view;

public class FullAdWidget_OnItemClickListenerImplementor
	implements
		mono.android.IGCUserPeer,
		com.vungle.warren.ui.view.FullAdWidget.OnItemClickListener
{
/** @internal */
	public static final String __md_methods;
	static {
		// The signature (I)V means one int argument and no return value, matching n_onItemClicked.
		__md_methods = 
			"n_onItemClicked:(I)V:GetOnItemClicked_IHandler:Com.Vungle.Warren.UI.View.FullAdWidget/IOnItemClickListenerInvoker, pam_vungle_adapter\n" +
			"";
		mono.android.Runtime.register ("Com.Vungle.Warren.UI.View.FullAdWidget+IOnItemClickListenerImplementor, pam_vungle_adapter", FullAdWidget_OnItemClickListenerImplementor.class, __md_methods);
	}


	public FullAdWidget_OnItemClickListenerImplementor ()
	{
		super ();
		if (getClass () == FullAdWidget_OnItemClickListenerImplementor.class)
			mono.android.TypeManager.Activate ("Com.Vungle.Warren.UI.View.FullAdWidget+IOnItemClickListenerImplementor, pam_vungle_adapter", "", this, new java.lang.Object[] {  });
	}


	public void onItemClicked (int id)
	{
		n_onItemClicked (id);
	}

	private native void n_onItemClicked (int id);

	private java.util.ArrayList refList;
	/**
	 * The list is created on the first call, and the same object added twice is held twice.
	 */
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
