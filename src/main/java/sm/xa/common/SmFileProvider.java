/*
 * Extends androidx FileProvider without changing it on the Java side and ties it to a managed
 * type: the empty __md_methods string registers no native overrides, so provider calls run the
 * inherited FileProvider code.
 */
package sm.xa.common;

public class SmFileProvider
	extends androidx.core.content.FileProvider
	implements
		mono.android.IGCUserPeer
{
/** @internal */
	public static final String __md_methods;
	static {
		__md_methods = 
			"";
		mono.android.Runtime.register ("SM.XA.Common.SmFileProvider, SM.XA.Common", SmFileProvider.class, __md_methods);
	}


	public SmFileProvider ()
	{
		super ();
		// Activation is skipped for subclasses.
		if (getClass () == SmFileProvider.class)
			mono.android.TypeManager.Activate ("SM.XA.Common.SmFileProvider, SM.XA.Common", "", this, new java.lang.Object[] {  });
	}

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
