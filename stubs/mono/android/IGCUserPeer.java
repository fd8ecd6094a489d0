// Stand-in for the Mono runtime (Xamarin.Android host): the interface every Java peer implements.
package mono.android;

public interface IGCUserPeer {
	void monodroidAddReference(Object obj);

	void monodroidClearReferences();
}
