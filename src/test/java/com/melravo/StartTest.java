/*
 * Checks that application and launcher start-up both go through the runtime. The application's
 * onCreate is recorded for two peer classes, App first. AppStart.launch returns the launcher
 * activity, and TypeManager records one activation pairing a managed type name with that same
 * activity. The activity's onCreate handler is recorded, and the activity ends up resumed.
 */
package com.melravo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import mono.android.Runtime;
import mono.android.TypeManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Test
	public void startsAppAndLauncherActivityThroughTheRuntime() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof App);
		assertEquals(List.of("App:GetOnCreateHandler", "MainApplication:GetOnCreateHandler"),
				handlersOf(RuntimeEnvironment.getApplication()));
		// Both registries are cleared after the start-up check, so the activation at index 0 and
		// the activity's handler list belong to the launch alone.
		Runtime.calls().clear();
		TypeManager.activations().clear();

		Activity activity = AppStart.launch();

		assertTrue(activity instanceof Slotomania);
		TypeManager.Activation activation = TypeManager.activations().get(0);
		assertEquals("SM.GooglePlay.GoogleMainActivity, SM.GooglePlay", activation.type);
		assertSame(activity, activation.instance);
		// the forwarded onCreate ran the base Activity.onCreate, else Robolectric throws SuperNotCalledException
		assertEquals(List.of("MainActivity:GetOnCreate_Landroid_os_Bundle_Handler"), handlersOf(activity));
		assertTrue(activity.isResumed());
	}

	/**
	 * Keeps only the calls whose self is this very object, compared by reference, and formats each
	 * as "PeerSimpleName:handler", e.g. "App:GetOnCreateHandler".
	 */
	private static List<String> handlersOf(Object peer) {
		List<String> handlers = new ArrayList<>();
		for (Runtime.Call call : Runtime.calls())
			if (call.self == peer)
				handlers.add(call.peer.getSimpleName() + ":" + call.handler);
		return handlers;
	}
}
