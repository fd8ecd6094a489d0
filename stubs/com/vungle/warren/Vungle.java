// Stand-in for the Vungle SDK 6.9.1, which no registry here serves: init (completing on the main
// looper), loads per placement answering loaded or no-fill (Vungle.fill), and play: start,
// viewed, click, rewarded, end, each on the main looper.
package com.vungle.warren;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.vungle.warren.error.VungleException;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Vungle {
	/** Ads are served while true; a test sets it false to have every load answer NO_SERVE (no fill). */
	public static volatile boolean fill = true;

	private static volatile boolean initialized;
	private static final Set<String> loaded = Collections.synchronizedSet(new HashSet<String>());

	public static void init(final String appId, Context context, final InitCallback callback) {
		post(new Runnable() {
			@Override
			public void run() {
				if (appId == null || appId.isEmpty()) {
					callback.onError(new VungleException(VungleException.VUNGLE_NOT_INTIALIZED, "no app id"));
				} else {
					initialized = true;
					callback.onSuccess();
				}
			}
		});
	}

	public static void loadAd(final String placementId, final LoadAdCallback callback) {
		final VungleException error = !initialized ? new VungleException(VungleException.VUNGLE_NOT_INTIALIZED, "not initialized")
				: fill ? null : new VungleException(VungleException.NO_SERVE, "no serve");
		if (error == null) {
			loaded.add(placementId);
		}
		post(new Runnable() {
			@Override
			public void run() {
				if (error == null) {
					callback.onAdLoad(placementId);
				} else {
					callback.onError(placementId, error);
				}
			}
		});
	}

	public static boolean canPlayAd(String placementId) {
		return loaded.contains(placementId);
	}

	/**
	 * The stub plays nothing and takes no AdConfig. Every loaded ad reports a click and a reward.
	 * Vungle's playAd(String, AdConfig, PlayAdCallback) shows the ad and reports only what the
	 * user does.
	 */
	public static void playAd(final String placementId, final PlayAdCallback callback) {
		if (!loaded.remove(placementId)) {
			post(new Runnable() {
				@Override
				public void run() {
					callback.onError(placementId, new VungleException(VungleException.AD_UNABLE_TO_PLAY, "no ad loaded"));
				}
			});
			return;
		}
		post(new Runnable() {
			@Override
			public void run() {
				callback.onAdStart(placementId);
				callback.onAdViewed(placementId);
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				callback.onAdClick(placementId);
			}
		});
		post(new Runnable() {
			@Override
			public void run() {
				callback.onAdRewarded(placementId);
				callback.onAdEnd(placementId);
			}
		});
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
