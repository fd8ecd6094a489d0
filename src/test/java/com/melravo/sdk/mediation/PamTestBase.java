/*
 * Before each test it rebuilds MediationInstructionsManager through its private constructor and
 * replaces its ready latch. It then drops the UserPrefs singleton and clears custom params and
 * server callback data. Only after that does it start the backend and point Environment at it, so
 * any later initPam reaches that backend. After each test it removes the listener, resets Pam,
 * cancels the events sender's timers, and clears the sender, the override URL and the backend.
 * await is how tests let time pass: it pumps the main looper, where the SDK's work and callbacks
 * run.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.common.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import backend.MediationBackend;

/**
 * A host app's view of Pam: a mediation backend stand-in the SDK is pointed at, an activity, and
 * an AdsListener recording callbacks as "event placement [detail]". Resets the SDK's statics,
 * which outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PamTestBase {
	protected MediationBackend backend;
	protected Activity activity;
	/**
	 * Copy-on-write, so await's predicates can stream over it while callbacks append.
	 */
	protected final List<String> calls = new CopyOnWriteArrayList<>();
	/**
	 * Only closed, failed and state add a detail: withReward, the error and the new state, e.g.
	 * "state Default Rewarded AVAILABLE".
	 */
	private final AdsListener recorder = new AdsListener() {
		public void onClicked(String placement, AdType adType, String adNetwork, String trackingId) {
			calls.add("clicked " + placement);
		}

		public void onImpression(String placement, AdType adType, String adNetwork, String trackingId) {
			calls.add("impression " + placement);
		}

		public void onOpened(String placement, AdType adType, String adNetwork, String trackingId) {
			calls.add("opened " + placement);
		}

		public void onClosed(String placement, AdType adType, String adNetwork, String trackingId, boolean withReward) {
			calls.add("closed " + placement + " " + withReward);
		}

		public void onFailedToShow(String placement, AdType adType, String adNetwork, String trackingId, AdError error) {
			calls.add("failed " + placement + " " + error);
		}

		public void onRewardedVideoCompleted(String placement, String adNetwork, String trackingId) {
			calls.add("reward " + placement);
		}

		public void onStateChanged(String placement, AdType adType, AdState state, String trackingId) {
			calls.add("state " + placement + " " + state);
		}
	};

	@Before
	public void setUpHost() throws Exception {
		Constructor<MediationInstructionsManager> fresh = MediationInstructionsManager.class.getDeclaredConstructor();
		fresh.setAccessible(true);
		setStatic(MediationInstructionsManager.class, "instance", fresh.newInstance());
		// A fresh latch with count 1 makes the new manager start unready; a latch an earlier test
		// counted down to zero would stay open for good.
		setStatic(MediationInstructionsManager.class, "readyLatch", new CountDownLatch(1));
		setStatic(UserPrefs.class, "instance", null);
		((Map<?, ?>) getField(RequestParams.class, null, "customParams")).clear();
		Pam.setServerCallbackData(null);
		backend = MediationBackend.start();
		Environment.setOverrideUrl(backend.getUrl());
		// setup() drives the activity through create, start and resume before any test uses it.
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		Pam.addAdsManagerListener(recorder);
	}

	@After
	public void tearDownHost() throws Exception {
		Pam.removeAdsManagerListener(recorder);
		// reset() acts only with the debug flag; it stops the ad units worker
		DebugFlags.enabled = true;
		Pam.reset();
		DebugFlags.enabled = false;
		EventsSender sender = EventsSenderHolder.getSender();
		// Both timers are cancelled, since a Timer's thread keeps running until cancel and would
		// outlive this test's backend.
		if (sender instanceof PamEventsSender) {
			((Timer) getField(PamEventsSender.class, sender, "flushTimer")).cancel();
			((Timer) getField(PamEventsSender.class, sender, "retryTimer")).cancel();
		}
		EventsSenderHolder.setSender(null);
		Environment.setOverrideUrl(null);
		backend.stop();
	}

	protected void initPam(Pam.PrivacyConsent consent) {
		Pam.init(activity, "app-1", "user 1", consent);
	}

	protected void awaitBothAvailable() throws InterruptedException {
		await("both default placements AVAILABLE", () -> calls.contains("state Default Interstitial AVAILABLE")
				&& calls.contains("state Default Rewarded AVAILABLE"));
	}

	/** Runs the main looper until done, for at most 30 s. */
	protected void await(String what, BooleanSupplier done) throws InterruptedException {
		// The 30 s deadline is wall-clock time. Each pass advances the main looper by 100 ms of
		// simulated time and sleeps 20 ms so other threads can progress; a 5 s simulated timer
		// therefore takes about 50 passes.
		long deadline = System.currentTimeMillis() + 30_000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what + "; callbacks: " + calls, System.currentTimeMillis() < deadline);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
	}

	/**
	 * Looks up a field declared on type itself, not an inherited one; target is null for static
	 * fields.
	 */
	static Object getField(Class<?> type, Object target, String name) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	/**
	 * The static counterpart of getField, used to reset singletons between tests.
	 */
	static void setStatic(Class<?> type, String name, Object value) throws ReflectiveOperationException {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
