/*
 * Drives the ad mediation SDK end to end against a local mediation backend and returns that
 * backend still running for the caller to stop. Every listener callback is printed and added to
 * one list as a line of text. waitFor polls conditions on that list, and on what the backend
 * received, while advancing the main looper. The steps run in a fixed order: load, rewarded video,
 * interstitial, then event delivery.
 */
package com.melravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melravo.sdk.common.Environment;
import com.melravo.sdk.mediation.AdError;
import com.melravo.sdk.mediation.AdState;
import com.melravo.sdk.mediation.AdType;
import com.melravo.sdk.mediation.AdsListener;
import com.melravo.sdk.mediation.Pam;

import java.io.PrintStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.MediationBackend;

/**
 * The managed (C#) side of the app's ad calls, for the start run: called from the launcher
 * activity's onCreate, it points the SDK at a mediation backend stand-in, initialises Pam, waits
 * for both default placements, shows a rewarded video and an interstitial, and prints every
 * AdsListener callback and what the backend received.
 */
public final class ManagedPam {
	private ManagedPam() {
	}

	public static MediationBackend run(Activity activity, PrintStream out) throws Exception {
		MediationBackend backend = MediationBackend.start();
		out.println("Mediation backend stand-in at " + backend.getUrl());
		// Set before Pam.init so the SDK's requests go to the local backend from the start.
		Environment.setOverrideUrl(backend.getUrl());
		Pam.init(activity, "start-app", "player-1", Pam.PrivacyConsent.NON_RESTRICTED);
		// The list is copy-on-write so the streams in waitFor can walk it while callbacks append
		// to it.
		List<String> callbacks = new CopyOnWriteArrayList<>();
		Pam.addAdsManagerListener(new AdsListener() {
			// The waits match this text (callback name, placement, ad type, state), so changing
			// the format here breaks them.
			private void print(String line) {
				callbacks.add(line);
				out.println("AdsListener." + line);
			}

			@Override
			public void onClicked(String placement, AdType adType, String adNetwork, String trackingId) {
				print("onClicked " + placement + " " + adType + " " + adNetwork);
			}

			@Override
			public void onImpression(String placement, AdType adType, String adNetwork, String trackingId) {
				print("onImpression " + placement + " " + adType + " " + adNetwork);
			}

			@Override
			public void onOpened(String placement, AdType adType, String adNetwork, String trackingId) {
				print("onOpened " + placement + " " + adType + " " + adNetwork);
			}

			@Override
			public void onClosed(String placement, AdType adType, String adNetwork, String trackingId, boolean withReward) {
				print("onClosed " + placement + " " + adType + " " + adNetwork + " withReward=" + withReward);
			}

			@Override
			public void onFailedToShow(String placement, AdType adType, String adNetwork, String trackingId, AdError error) {
				print("onFailedToShow " + placement + " " + adType + " " + error);
			}

			@Override
			public void onRewardedVideoCompleted(String placement, String adNetwork, String trackingId) {
				print("onRewardedVideoCompleted " + placement + " " + adNetwork);
			}

			@Override
			public void onStateChanged(String placement, AdType adType, AdState state, String trackingId) {
				print("onStateChanged " + placement + " " + adType + " " + state);
			}
		});

		waitFor("both default placements AVAILABLE", () ->
				callbacks.contains("onStateChanged Default Interstitial INTERSTITIAL AVAILABLE")
						&& callbacks.contains("onStateChanged Default Rewarded REWARDED_VIDEO AVAILABLE"));
		// Shown only after both placements report AVAILABLE, and the interstitial only after the
		// rewarded video has closed, so the two never overlap.
		Pam.showRewardedVideo();
		waitFor("the rewarded video closed", () -> callbacks.stream().anyMatch(c -> c.startsWith("onClosed Default Rewarded")));
		Pam.showInterstitial();
		waitFor("the interstitial closed", () -> callbacks.stream().anyMatch(c -> c.startsWith("onClosed Default Interstitial")));
		// events are posted in batches every 8 s
		waitFor("the backend received the close events", () -> backend.getEventBatches().toString().contains("\"OC\"")
				&& !backend.getRewardForms().isEmpty());

		out.println("The backend received:");
		for (Map<String, String> query : backend.getMiQueries())
			out.println("  GET /mi " + query);
		for (String batch : backend.getEventBatches()) {
			StringBuilder events = new StringBuilder();
			// Each batch is a JSON array of event objects. Each object prints as its en value,
			// followed by pn in brackets when the object has one.
			for (JsonElement each : JsonParser.parseString(batch).getAsJsonArray()) {
				JsonObject event = each.getAsJsonObject();
				events.append(event.get("en").getAsString());
				if (event.has("pn"))
					events.append(" (").append(event.get("pn").getAsString()).append(")");
				events.append(", ");
			}
			// Cuts the trailing comma and space left by the last event.
			out.println("  POST /events " + events.substring(0, events.length() - 2));
		}
		for (Map<String, String> form : backend.getRewardForms())
			out.println("  POST /reward " + form);
		return backend;
	}

	/** Runs the main looper until done, for at most 60 s. */
	private static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// The 60 s limit is wall-clock time. idleFor instead moves the main looper's clock on by
		// 100 ms per turn and runs whatever falls due, so 8 s of looper time takes 80 turns.
		long deadline = System.currentTimeMillis() + 60_000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline)
				throw new IllegalStateException("Timed out waiting for " + what);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			// The real sleep gives work on other threads time to report back before the condition
			// is checked again.
			Thread.sleep(20);
		}
	}
}
