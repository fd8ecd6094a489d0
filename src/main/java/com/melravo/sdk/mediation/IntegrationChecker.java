/*
 * Reports the state of the ad network integration to the log in two ways. checkIntegration reads a
 * static version string from each provider class by reflection, compares it with the expected
 * version in a fixed table, logs one padded line per network and returns false on any version
 * mismatch. IntegrationTask, an AsyncTask, loads the mediation instructions off the main thread
 * and keeps one rewarded source per network. Then, on the main thread, NetworkLoader loads and
 * shows each ad in turn, moving on after a close, a failure or an exception until the list ends
 * and onComplete runs.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.melravo.sdk.BuildInfo;
import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StopWatch;
import com.melravo.sdk.providers.admob.AdmobRewardedVideoProvider;
import com.melravo.sdk.providers.facebook.FacebookRewardedVideoProvider;
import com.melravo.sdk.providers.fyber.FyberFullScreenAdProvider;
import com.melravo.sdk.providers.hyprmx.HyprmxFullScreenAdProvider;
import com.melravo.sdk.providers.ironsource.IronSourceRewardedVideoProvider;
import com.melravo.sdk.providers.ogury.OguryFullScreenAdProvider;
import com.melravo.sdk.providers.unity.UnityFullScreenAdProvider;
import com.melravo.sdk.providers.vungle.VungleFullScreenAdProvider;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

class IntegrationChecker {

	/**
	 * Expected SDK version for each network key, where "unknown" skips the version comparison. The
	 * keys must match the cases in callProviderMethod, or the lookup for that key finds no class.
	 */
	private final static Map<String, String> networkVersions;
	static {
		Map<String, String> aMap = new HashMap<>();
		aMap.put("ADMOB", "unknown");
		aMap.put("FAN", "6.2.0");
		aMap.put("HYPRMX", "5.1.2");
		aMap.put("IRONSOURCE", "7.1.0.2");
		aMap.put("UNITY", "3.6.0");
		aMap.put("VUNGLE", "6.9.1");
		aMap.put("OGURY", "5.0.6");
		aMap.put("FYBER", "7.8.1");
		networkVersions = Collections.unmodifiableMap(aMap);
	}

	/**
	 * Networks are checked in sorted key order, so the output is stable. A network whose provider
	 * class or method cannot be reached is logged as not found but leaves integrationValid true;
	 * only a version mismatch makes the result false.
	 */
	static boolean checkIntegration() {
		logSeparator();
		logSeparator();
		logLine("");
		logLine(" PAM SDK v" + BuildInfo.getVersion() + " Built: " + BuildInfo.getBuildDate());
		logLine("");
		logSeparator();
		logLine("Checking integration status...");
		logLine("");

		List<String> networks = new ArrayList<>(networkVersions.keySet());
		Collections.sort(networks);
		boolean integrationValid = true;
		for (String network : networks) {
			boolean ok = true;
			String status = "OK";
			try {
				String version = callProviderMethod(network, "getSdkVersion");
				String configuredVersion = networkVersions.get(network);
				// Versions are compared as exact strings, so "6.2" does not match "6.2.0". For an
				// entry other than "unknown", a null version throws here and is logged as not
				// found.
				if (!"unknown".equals(configuredVersion) && !version.equals(configuredVersion)) {
					ok = false;
					integrationValid = false;
					status = "Bad v" + version + " (needs: " + configuredVersion + ")";
				}
				if (ok) {
					// Entries marked "unknown" print "OK." with no version.
					status = configuredVersion.equals("unknown") ? "OK" + "." : "OK: " + version;
				}
			} catch (Throwable e) {
				Logger.logError("Can't find network: " + network + " " + e.getMessage());
				status = "ERR: Not found. ";
			}
			logLine(String.format("%-20s", network) + "... " + status);
		}

		logLine("");
		logLine(String.format("%-20s", "Auction engine") + "... " + "OK: 3.0.0");
		logLine("");
		logLine(integrationValid ? "All good." : "Error(s) found.");

		logSeparator();
		logSeparator();
		return integrationValid;
	}

	private static void logSeparator() {
		Log.i(Logger.TAG, "********************************************************************************");
	}

	/**
	 * Maps a network key to its provider class and calls the named public no-argument method on
	 * it, casting the result to String. Any reflection failure, including an exception thrown by
	 * the method itself, is rethrown unchecked and is caught in checkIntegration.
	 */
	private static String callProviderMethod(String network, String method) {
		Class<?> clazz = null;
		switch (network) {
			case "ADMOB": clazz = AdmobRewardedVideoProvider.class; break;
			case "FAN": clazz = FacebookRewardedVideoProvider.class; break;
			case "HYPRMX": clazz = HyprmxFullScreenAdProvider.class; break;
			case "IRONSOURCE": clazz = IronSourceRewardedVideoProvider.class; break;
			case "UNITY": clazz = UnityFullScreenAdProvider.class; break;
			case "VUNGLE": clazz = VungleFullScreenAdProvider.class; break;
			case "FYBER": clazz = FyberFullScreenAdProvider.class; break;
			case "OGURY": clazz = OguryFullScreenAdProvider.class; break;
		}
		Logger.assertTrue(clazz != null);
		try {
			Method callMethod = clazz.getMethod(method);
			// invoke with a null receiver works only for static methods.
			return (String) callMethod.invoke(null);
		} catch (Throwable e) {
			throw rethrow(e);
		}
	}

	private static void logLine(String s) {
		// Pads each line to 70 characters so the asterisk borders line up; longer text pushes the
		// right border out.
		Log.i(Logger.TAG, String.format("**** %-70s ****", s ));
	}

	// Throws the given throwable unchanged without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Takes a single Activity. doInBackground fetches the instructions off the main thread, and
	 * onPostExecute, on the main thread, starts the sequential ad test. The activity stays in a
	 * field until the onComplete runnable clears it.
	 */
	public static class IntegrationTask extends AsyncTask<Activity, Void, MediationInstructions> {
		private Activity activity;
		/**
		 * Timer for the network now loading. NetworkLoader.tryLoad sets it before each load and
		 * the load callbacks read it; doInBackground uses its own local timer instead.
		 */
		private StopWatch tracker;

		@Override
		protected void onPreExecute() {
			logMessage("**************************************************************************************");
			logMessage("*************************** PAM INTEGRATION ******************************************");
			logMessage("**************************************************************************************");
			logMessage("**************************************************************************************");
			logMessage(" PAM SDK v" + BuildInfo.getVersion() + " Built: " + BuildInfo.getBuildDate());
			logMessage("");
		}

		/**
		 * Keeps the first entry met for each network type, in the map's iteration order. For
		 * example, sources {a: X, b: X, c: Y} leave one X entry and c.
		 */
		private Map<String, AdUnitInfo> removeDuplicateNetworks(Map<String,AdUnitInfo> orig) {
			Map<String, AdUnitInfo> ret = new HashMap<>(orig.size());
			Set<AdNetworkType> set = new HashSet<>(orig.size());
			for (Map.Entry<String, AdUnitInfo> e: orig.entrySet()) {
				AdNetworkType network = e.getValue().network;
				if (set.contains(network)) {
					continue;
				}
				set.add(network);
				ret.put(e.getKey(), e.getValue());
			}
			return ret;
		}

		@Override
		protected MediationInstructions doInBackground(Activity... activities) {
			// Only the first activity is used, and an empty argument array throws before the try.
			activity = activities[0];
			StopWatch tracker = StopWatch.start();
			try {
				logMessage("Loading mediation instructions.");
				// Any exception becomes a null result, so onPostExecute logs the problem and
				// stops.
				return MediationInstructionsManager.getInstance().getInstructions();
			} catch (Exception e) {
				logError("Error getting mediation instructions: " + e.getMessage());
				return null;
			} finally {
				logMessage("Loading Mediation Instructions " + tracker.elapsed().toString());
			}
		}

		private void logMessage(String s) {
			Log.w("PAM-TEST", "* " + s);
		}

		@Override
		protected void onPostExecute(MediationInstructions mediationInstructions) {
			if (mediationInstructions == null) {
				logError("Could not load mediation instructions. Check your network connection. aborting.");
				return ;
			}
			logMessage("Checking ad-networks integration.");
			// Only rewarded sources are tested; interstitial sources are not visited.
			Map<String, AdUnitInfo> networks = removeDuplicateNetworks(mediationInstructions.getRewarded().getSources());
			logNetworks(networks);
			Runnable onComplete = new Runnable() {
				@Override
				public void run() {
					logMessage("**************************************************************************************");
					logMessage("***************************       END       ******************************************");
					logMessage("**************************************************************************************");
					logMessage("**************************************************************************************");
					activity = null;
				}
			};
			runIntegrationTests(networks, onComplete);
		}

		/**
		 * Tries networks one at a time. The next one starts on onClosed, on onNoLongerAvailable, on
		 * a load or show failure, or after an exception.
		 */
		private class NetworkLoader {
			private List<AdUnitInfo> networks;
			private AdAdapter currentAd;
			/**
			 * index starts at -1 so that the first loadNext moves it to 0. It only ever grows, so
			 * each entry is tried at most once.
			 */
			private int index = -1;
			private final Runnable onComplete;
			private AdListener listener = new AdListener() {
				@Override
				public void onLoaded(String name) {
					// show is posted to the main thread whatever thread delivered onLoaded.
					AppUtils.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							logMessage(currentNetworkName() + " Loaded, calling show(). " + tracker.elapsed().toString() + "Close the ad to continue the test.");
							currentAd.showAd(activity);
						}
					});
				}

				@Override
				public void onImpression() {

				}

				@Override
				public void onOpened() {

				}

				@Override
				public void onClicked() {

				}

				@Override
				public void onClosed() {
					tryLoad();
				}

				@Override
				public void onNoLongerAvailable() {
					tryLoad();
				}

				@Override
				public void onFailedToLoad(AdError error) {
					logError(currentNetworkName() + " Failed to load, " + tracker.elapsed().toString() + "reason: " + error.name());
					tryLoad();
				}

				@Override
				public void onFailedToShow(AdError error) {
					logError(currentNetworkName() + " Failed to show, reason: " + error.name());
					tryLoad();
				}

				@Override
				public void onRewardedVideoCompleted(Reward reward) {

				}
			};

			NetworkLoader(List<AdUnitInfo> networks, Runnable onComplete) {
				this.networks = networks;
				this.onComplete = onComplete;
			}

			private boolean loadNext() {
				// Moves forward only while entries remain; with an empty list the first call
				// returns false and the loader finishes at once.
				if(index < networks.size() - 1) {
					index++;
					AdUnitInfo info = networks.get(index);
					// A new provider is built for each entry with default AppMediationSettings,
					// and an exception here reaches the catch in tryLoad.
					currentAd = ProviderFactory.createProvider(activity, info, new AppMediationSettings());
					return true;
				}
				return false;
			}

			private String currentNetworkName() {
				// Valid only once loadNext has moved index to 0 or more.
				return networks.get(index).network.name();
			}

			void tryLoad() {
				try {
					if(currentAd != null) {
						// Detaches the listener before destroy so callbacks from the old ad cannot
						// drive the loader. Cleared first, so a destroy that throws is not retried.
						AdAdapter oldAd = currentAd;
						currentAd = null;
						oldAd.setListener(null);
						oldAd.destroy();
					}
					if (loadNext()) {
						logMessage("Loading " + currentNetworkName());
						tracker = StopWatch.startNamed(currentNetworkName());
						currentAd.setListener(listener);
						currentAd.load(activity, null);
					} else {
						logMessage("Finished.");
						onComplete.run();
					}
				} catch (Throwable e) {
					// The next network is tried by calling tryLoad again. Since index has already
					// moved on, the failing entry is not retried; if the failure came after
					// currentAd was set, that ad is destroyed first. The recursion ends when the
					// list runs out.
					logError("Error loading: " + currentNetworkName() + " reason: " + e.getMessage());
					tryLoad();
				}
			}
		}

		private void runIntegrationTests(Map<String, AdUnitInfo> networks, final Runnable onComplete) {
			// Copies the values into a list so the loader can index them; the order follows the
			// map's values iteration.
			new NetworkLoader(new ArrayList<>(networks.values()), onComplete).tryLoad();
		}

		private void logNetworks(Map<String, AdUnitInfo> networks) {
			logMessage(networks.size() + "  Ad-networks (removing duplicates) Configured on dashboard.");
			for (Map.Entry<String, AdUnitInfo> e: networks.entrySet()) {
				AdUnitInfo info = e.getValue();
				logMessage(info.network + " -> " + info.appId + " / " + info.unitId);
			}
		}

		private void logError(String s) {
			Log.e("PAM-TEST", "* !!!! ERROR: " + s);
		}

	}
}
