// Stand-in for the Mono runtime (Xamarin.Android host): registers the application peers when the
// application's context is first set, as the runtime does when it starts.
package mono;

import android.content.Context;

public final class MonoPackageManager {
	private static boolean started;

	private MonoPackageManager() {
	}

	public static synchronized void setContext(Context ctx) {
		if (!started)
			mono.android.app.ApplicationRegistration.registerApplications();
		started = true;
	}
}
