// Stand-in for the Mono runtime (Xamarin.Android host): registers the Application peers, which do
// not register themselves. App names no managed type; the one used here is assumed.
package mono.android.app;

public final class ApplicationRegistration {
	private ApplicationRegistration() {
	}

	public static void registerApplications() {
		mono.android.Runtime.register("SM.XA.Common.MainApplication, SM.XA.Common",
				crc6482597ab58ffda2b7.MainApplication.class, crc6482597ab58ffda2b7.MainApplication.__md_methods);
		mono.android.Runtime.register("SM.GooglePlay.App, SM.GooglePlay",
				com.melravo.App.class, com.melravo.App.__md_methods);
	}
}
