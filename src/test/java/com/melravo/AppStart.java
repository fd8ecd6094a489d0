/*
 * A Robolectric test that starts the app from its manifest and, through a Runtime handler, runs
 * the two SDK scenarios inside the launcher activity's onCreate. It then prints every call that
 * Runtime recorded.
 */
package com.melravo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import mono.android.Runtime;

/**
 * The app's start in Robolectric, from the manifest: Robolectric creates com.melravo.App as the
 * Application and forwards its onCreate; the launcher activity is created, started and resumed.
 * Run it with the README's start command; its name keeps it out of the test run. The handler that
 * run() sets plays the managed side (the C# app, which is not in this project).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
	/** Creates and resumes the activity that the manifest names as the launcher. */
	static Activity launch() throws ClassNotFoundException {
		// Matches how a launcher starts the app: the MAIN action with the LAUNCHER category,
		// limited to this package.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		// setup() takes the activity through create, start and resume, and create is where
		// n_onCreate reaches the handler.
		return Robolectric.buildActivity(type, main).setup().get();
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		// the managed side: once its main activity's onCreate has run, it uses the two SDKs
		Runtime.setHandler(call -> {
			// Proceeds first so the activity's own onCreate has finished before the SDKs use it.
			Object result = call.proceed();
			if (call.peer == crc6482597ab58ffda2b7.MainActivity.class && call.method.equals("n_onCreate")) {
				Activity activity = (Activity) call.self;
				backend.MediationBackend mediationBackend = ManagedPam.run(activity, System.out);
				ManagedOneReward.run(activity, System.out);
				// The mediation backend stays up through the rewards run and is stopped only
				// afterwards.
				mediationBackend.stop();
			}
			return result;
		});
		Activity activity = launch();
		// Cleared so that no later call runs the scenarios again.
		Runtime.setHandler(null);
		System.out.println("Started " + activity.getClass().getName() + " in " + activity.getApplication().getClass().getName());
		System.out.println("Calls that reached the runtime stand-in:");
		for (Runtime.Call call : Runtime.calls())
			System.out.println("  " + call);
	}
}
