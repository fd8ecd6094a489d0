// Stand-in for the Mono runtime (Xamarin.Android host): keeps the application context and registers
// the application peers, as the runtime does when it starts.
package mono;

import android.content.Context;

public final class MonoPackageManager {
	private static Context context;

	private MonoPackageManager() {
	}

	public static synchronized void setContext(Context ctx) {
		if (context == null)
			mono.android.app.ApplicationRegistration.registerApplications();
		context = ctx;
	}

	public static synchronized Context getContext() {
		return context;
	}
}
