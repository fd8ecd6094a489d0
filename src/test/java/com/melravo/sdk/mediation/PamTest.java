/*
 * Exercises Pam's public calls the way a host app would, against the backend started by
 * PamTestBase. It covers init and the instruction query, shows on default and named placements,
 * the reward form, and posted event batches. It also covers consent and age flags, the privacy
 * string, a custom property choosing a rule, and the instructions cache. Assertions read what the
 * backend received (queries, forms, event batches, response statuses) and the AdsListener calls
 * the base class recorded.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.providers.admob.AdMobHelper;

import org.junit.Test;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.MediationBackend;

/** What the mediation SDK does, through Pam as a host app calls it, against the backend stand-in. */
public class PamTest extends PamTestBase {

	@Test
	public void initFetchesInstructionsAndLoadsBothDefaultPlacements() throws Exception {
		// Before init nothing is loaded.
		assertFalse(Pam.isLoaded(AdType.REWARDED_VIDEO));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		awaitBothAvailable();

		// The first instructions query carries the app id, user id and consent passed to init.
		Map<String, String> query = backend.getMiQueries().get(0);
		assertEquals("app-1", query.get("appId"));
		assertEquals("user 1", query.get("u"));
		assertEquals("NON_RESTRICTED", query.get("pc"));
		assertTrue(Pam.isLoaded(AdType.INTERSTITIAL));
		assertTrue(Pam.isLoaded(AdType.REWARDED_VIDEO));
		assertTrue(Pam.isLoaded(AdType.REWARDED_VIDEO, "Default Rewarded"));
		// A placement name the instructions do not define still reports loaded once its type's
		// default placement is.
		assertTrue(Pam.isLoaded(AdType.INTERSTITIAL, "No Such Placement"));
	}

	@Test
	public void showsReachTheListenerDefaultAndNamed() throws Exception {
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		awaitBothAvailable();
		// Named placements absent from the instructions are reported under their type's default
		// placement.
		show(AdType.REWARDED_VIDEO, Pam::showRewardedVideo, "Default Rewarded");
		show(AdType.REWARDED_VIDEO, () -> Pam.showRewardedVideo("Bonus Spin"), "Default Rewarded");
		show(AdType.INTERSTITIAL, Pam::showInterstitial, "Default Interstitial");
		show(AdType.INTERSTITIAL, () -> Pam.showInterstitial("Level End"), "Default Interstitial");
	}

	/**
	 * Waits for the placement to load, clears calls, runs the show and waits for a close. A
	 * rewarded show must produce exactly opened, impression, reward and closed true. For
	 * interstitials only the first two entries and the final close are checked, and whatever lies
	 * between is not.
	 */
	private void show(AdType type, Runnable show, String placement) throws Exception {
		await("loaded " + placement, () -> Pam.isLoaded(type, placement));
		calls.clear();
		show.run();
		await("closed " + placement, () -> calls.stream().anyMatch(c -> c.startsWith("closed ")));
		List<String> shown = new ArrayList<>(calls);
		shown.removeIf(c -> c.startsWith("state "));
		if (type == AdType.REWARDED_VIDEO) {
			assertEquals(List.of("opened " + placement, "impression " + placement, "reward " + placement,
					"closed " + placement + " true"), shown);
		} else {
			assertEquals(List.of("opened " + placement, "impression " + placement), shown.subList(0, 2));
			assertTrue(shown.get(shown.size() - 1).startsWith("closed " + placement));
		}
	}

	@Test
	public void showWithNothingLoadedFailsWithInvalidRequest() throws Exception {
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		// the ads load on the main looper, which has not run yet
		Pam.showRewardedVideo();
		// The show fails with INVALID_REQUEST, and no open is ever reported.
		await("onFailedToShow", () -> calls.contains("failed Default Rewarded INVALID_REQUEST"));
		assertFalse(calls.toString().contains("opened"));
	}

	@Test
	public void rewardServerCallbackPostsTheForm() throws Exception {
		// Set before init; the data is posted unchanged as field d of the reward form.
		Pam.setServerCallbackData("order=42&coins=7");
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		awaitBothAvailable();
		Pam.showRewardedVideo();
		await("reward form", () -> !backend.getRewardForms().isEmpty());

		Map<String, String> form = backend.getRewardForms().get(0);
		assertEquals("app-1", form.get("appId"));
		assertEquals("Default Rewarded", form.get("pn"));
		// nt names the network whose unit was shown, TEST in the bundled instructions.
		assertEquals("TEST", form.get("nt"));
		assertEquals("order=42&coins=7", form.get("d"));
		assertEquals("ANDROID", form.get("p"));
	}

	@Test
	public void eventsReachTheBackendWithCustomAnalyticsValues() throws Exception {
		initPam(Pam.PrivacyConsent.RESTRICTED);
		// Values set after init still appear on the placement events checked below.
		Pam.setCustomAnalyticsValues("cv-a", "cv-b", "cv-c");
		awaitBothAvailable();
		// batches are written every 5 s and posted every 8 s
		await("placement events posted", () -> event("OSC", "Default Rewarded") != null);

		JsonObject init = event("AI", null);
		assertEquals("RESTRICTED", init.get("pc").getAsString());
		assertEquals("app-1", init.get("pi").getAsString());
		assertEquals("user 1", init.get("eu").getAsString());
		JsonObject state = event("OSC", "Default Rewarded");
		assertEquals("P", state.get("c").getAsString());
		assertEquals("R", state.get("at").getAsString());
		assertEquals("cv-a", state.get("cv1").getAsString());
		assertEquals("cv-b", state.get("cv2").getAsString());
		assertEquals("cv-c", state.get("cv3").getAsString());
	}

	/** The first posted event named en (of placement pn, if given), or null. */
	private JsonObject event(String en, String pn) {
		for (String batch : backend.getEventBatches()) {
			JsonArray events = JsonParser.parseString(batch).getAsJsonArray();
			for (JsonElement each : events) {
				JsonObject event = each.getAsJsonObject();
				if (en.equals(event.get("en").getAsString())
						&& (pn == null || event.has("pn") && pn.equals(event.get("pn").getAsString())))
					return event;
			}
		}
		return null;
	}

	@Test
	public void consentChangeClearsCachedInstructions() throws Exception {
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		awaitBothAvailable();
		MediationInstructionsManager manager = MediationInstructionsManager.getInstance();

		// Changing consent drops the cached instructions, so the next getInstructions queries the
		// backend again, with RESTRICTED.
		Pam.setPrivacyConsent(Pam.PrivacyConsent.RESTRICTED);
		manager.getInstructions();
		List<Map<String, String>> queries = backend.getMiQueries();
		assertEquals(2, queries.size());
		assertEquals("RESTRICTED", queries.get(1).get("pc"));
		// the same consent again keeps the cache
		Pam.setPrivacyConsent(Pam.PrivacyConsent.RESTRICTED);
		manager.getInstructions();
		// Still two queries: the unchanged consent kept the cache.
		assertEquals(2, backend.getMiQueries().size());
	}

	@Test
	public void underAgeOfConsentTagsTheAdMobRequest() throws Exception {
		// buildAdRequest is private and static, hence reflection and the null receiver on invoke.
		Method build = AdMobHelper.class.getDeclaredMethod("buildAdRequest", Context.class, AppMediationSettings.class);
		build.setAccessible(true);
		AppMediationSettings settings = new AppMediationSettings();
		// With no under-age setting, tagForUnderAgeOfConsent is -1; after setting it and dropping
		// the cached UserPrefs, it is 1.
		assertEquals(-1, getField(AdRequest.class, build.invoke(null, activity, settings), "tagForUnderAgeOfConsent"));
		Pam.setUserUnderAgeOfConsent(activity, true);
		setStatic(UserPrefs.class, "instance", null); // the flag is read back from the saved prefs
		assertEquals(1, getField(AdRequest.class, build.invoke(null, activity, settings), "tagForUnderAgeOfConsent"));
	}

	@Test
	public void ccpaStringFromTheSavedRegionOptsOutOfSaleOnlyWhenRestricted() throws Exception {
		// Country and region are saved, then the singleton is dropped so PrivacyHelper reads them
		// back from the saved prefs.
		UserPrefs prefs = UserPrefs.getInstance(activity);
		prefs.setCountryCode("US");
		prefs.setUserRegion("CA");
		prefs.save();
		setStatic(UserPrefs.class, "instance", null); // read back from the saved prefs
		Pam.setPrivacyConsent(Pam.PrivacyConsent.NON_RESTRICTED);
		// Only the third character changes with consent: N while non-restricted, Y once
		// restricted.
		assertEquals("1YNN", PrivacyHelper.getCcpaString(activity));
		Pam.setPrivacyConsent(Pam.PrivacyConsent.RESTRICTED);
		assertEquals("1YYN", PrivacyHelper.getCcpaString(activity));
	}

	@Test
	public void placementNoLongerPreloadedStopsServing() throws Exception {
		backend.setMaxAgeSeconds(0);
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		awaitBothAvailable();
		// The replace must match the bundled resource's exact text, spaces included; if that text
		// differs, the instructions stay unchanged and the final assertion fails.
		backend.serve(MediationBackend.readResource(MediationBackend.INSTRUCTIONS_RESOURCE)
				.replace("\"REWARDED_VIDEO\", \"loadPolicy\": \"ONE\", \"isPreload\": true", "\"REWARDED_VIDEO\", \"loadPolicy\": \"ONE\", \"isPreload\": false"));
		calls.clear();
		Pam.showInterstitial(); // its cycle takes the new instructions
		await("closed", () -> calls.stream().anyMatch(c -> c.startsWith("closed ")));
		// The rewarded placement is no longer preloaded, so nothing stays loaded for that type.
		assertFalse(Pam.isLoaded(AdType.REWARDED_VIDEO));
	}

	@Test
	public void customPropertySelectsAWaterfallRule() throws Exception {
		// Copies the bundled instructions, makes mockRv answer no-fill, and adds a source gold
		// that fills. Rule 3 is inserted ahead of the existing rules, so gold's rule is checked
		// first.
		JsonObject mi = JsonParser.parseString(MediationBackend.readResource(MediationBackend.INSTRUCTIONS_RESOURCE)).getAsJsonObject();
		JsonObject rewarded = mi.getAsJsonObject("rewarded");
		rewarded.getAsJsonObject("sources").getAsJsonObject("mockRv").addProperty("unitId", "NO_FILL");
		rewarded.getAsJsonObject("sources").add("gold", JsonParser.parseString(
				"{network: 'TEST', appId: 'gold', unitId: 'FILL', adType: 'REWARDED_VIDEO'}"));
		JsonArray rules = new JsonArray();
		rules.add(JsonParser.parseString("{ruleId: 3, conditions: ['_tier == gold'], waterfall: {TOP: ['gold']}}"));
		rules.addAll(rewarded.getAsJsonArray("rules"));
		rewarded.add("rules", rules);
		backend.serve(mi.toString());

		// The property "tier" is matched by the rule as "_tier". Without it rule 3 fails, and the
		// default rule's no-fill source would leave the placement unavailable.
		Pam.setCustomProperty("tier", "gold");
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		await("Default Rewarded AVAILABLE", () -> calls.contains("state Default Rewarded AVAILABLE"));
	}

	@Test
	public void instructionsCacheUnexpiredNotModifiedAndBackendDown() throws Exception {
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		awaitBothAvailable();
		MediationInstructionsManager manager = MediationInstructionsManager.getInstance();
		String eventsUrl = backend.getUrl() + "/events";

		// max-age 600: no request
		assertEquals(eventsUrl, manager.getInstructions().getEventsUrl());
		// Only the initial 200; the unexpired cached copy answered without a request.
		assertEquals(List.of(200), backend.getMiStatuses());

		// max-age 0: the next fetch revalidates with the ETag
		backend.setMaxAgeSeconds(0);
		// Clearing the cache forces a full fetch, so the stored copy now carries max-age 0 and an
		// ETag.
		manager.clearCache();
		manager.getInstructions();
		Thread.sleep(5); // expired only once the millisecond it was fetched in has passed
		assertEquals(eventsUrl, manager.getInstructions().getEventsUrl());
		assertTrue(backend.getMiStatuses().contains(304));

		// With nothing served the backend answers 503, yet the cached instructions are still
		// returned.
		backend.serve(null);
		assertEquals(eventsUrl, manager.getInstructions().getEventsUrl());
		List<Integer> statuses = backend.getMiStatuses();
		assertEquals(503, (int) statuses.get(statuses.size() - 1));
	}
}
