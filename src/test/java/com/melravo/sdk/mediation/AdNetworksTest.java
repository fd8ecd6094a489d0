/*
 * Drives one ad network at a time through Pam by serving instructions whose only source names that
 * network, then loads, shows and lets the reload answer no-fill. mi and src build the instruction
 * JSON, and fill flips the static fill flag on every network SDK class. The ad state debugger
 * installed before each test records unit states as "unitId STATE", so tests can await per-unit
 * outcomes alongside the AdsListener calls kept by the base class. The After method restores fill
 * and clears the bid prices, since both are statics that would otherwise carry into the next test.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.ads.AudienceNetworkAds;
import com.facebook.biddingkit.facebook.bidder.FacebookBidder;
import com.facebook.biddingkit.ironsource.IronSourceBidder;
import com.fyber.inneractive.sdk.external.InneractiveAdManager;
import com.google.android.gms.ads.MobileAds;
import com.hyprmx.android.sdk.core.HyprMX;
import com.ironsource.mediationsdk.IronSource;
import com.melravo.sdk.common.DebugFlags;
import com.melravo.sdk.providers.ironsource.IronSourceHelper;
import com.ogury.sdk.Ogury;
import com.unity3d.ads.UnityAds;
import com.vungle.warren.Vungle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Each network's provider through AdUnitsManager over its SDK stand-in, from instructions naming
 * it; the auction through Bidding Kit; the integration check; IronSource's show timeout.
 */
public class AdNetworksTest extends PamTestBase {
	/**
	 * Default placement names the built instructions declare; callbacks report them, and cycle
	 * strips them from the compared strings.
	 */
	private static final String RV = "Default Rewarded", INTER = "Default Interstitial";
	/**
	 * Copy-on-write, so the streams inside await see a snapshot while states are appended.
	 */
	private final List<String> unitStates = new CopyOnWriteArrayList<>();

	@Before
	public void recordUnitStates() {
		Pam.setAdStateDebugger((unitId, state) -> unitStates.add(unitId + " " + state));
	}

	@After
	public void refill() {
		// Unset first so this instance's list stops receiving states once the test is over.
		Pam.setAdStateDebugger(null);
		fill(true);
		com.facebook.biddingkit.auction.Auction.cpmCents.clear();
	}

	/**
	 * A single switch for every network SDK class; false makes each following load answer no-fill,
	 * which cycle uses to make the reload after a show fail.
	 */
	private static void fill(boolean on) {
		MobileAds.fill = AudienceNetworkAds.fill = IronSource.fill = UnityAds.fill = on;
		InneractiveAdManager.fill = HyprMX.fill = Ogury.fill = Vungle.fill = on;
	}

	/** Instructions with the one default placement of type, its rule's waterfall and sources as given. */
	private static String mi(AdType type, String settings, String waterfall, String sources, String auction) {
		// The JSON is written with single quotes, which the final replace turns into double
		// quotes. The ad type picks both the placement name and which section holds the sources
		// and rule; the other section is left as an empty object. For example, REWARDED_VIDEO
		// yields placement "Default Rewarded", "interstitial":{}, and "rewarded" holding the
		// sources and a rule 1 with no conditions. replaceAll trims the trailing comma every src
		// entry ends with. settings and auction are spliced in raw, so each must be empty or start
		// with a comma.
		boolean rv = type == AdType.REWARDED_VIDEO;
		return ("{'eventsUrl':'${baseUrl}/events','mediationSettings':{'minimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds':1,"
				+ "'unityExactSecondsToWaitForInit':0" + settings + "},'placements':[{'placementName':'" + (rv ? RV : INTER)
				+ "','adType':'" + type + "','loadPolicy':'ONE','isPreload':true}],'" + (rv ? "interstitial" : "rewarded") + "':{},'"
				+ (rv ? "rewarded" : "interstitial") + "':{'sources':{" + sources.replaceAll(",$", "") + "},'rules':[{'ruleId':1,'conditions':[],'waterfall':{"
				+ waterfall + "}}]}" + auction + "}").replace('\'', '"');
	}

	/**
	 * One source entry keyed by name, with appId derived as "app-" plus the network. The trailing
	 * comma lets entries be concatenated, e.g. src("s","ADMOB",...) gives
	 * 's':{'network':'ADMOB','appId':'app-ADMOB',...},.
	 */
	private static String src(String name, String network, String unitId, AdType type, String unitType) {
		return "'" + name + "':{'network':'" + network + "','appId':'app-" + network + "','unitId':'" + unitId
				+ "','adType':'" + type + "','adUnitType':'" + unitType + "'},";
	}

	/**
	 * Waits for the placement's AVAILABLE state, then clears calls so only this show's callbacks
	 * remain. It then waits until the show either closed or failed, and does not assert which.
	 */
	private void show(AdType type) throws InterruptedException {
		String placement = type == AdType.REWARDED_VIDEO ? RV : INTER;
		await(placement + " AVAILABLE", () -> calls.contains("state " + placement + " AVAILABLE"));
		calls.clear();
		if (type == AdType.REWARDED_VIDEO) {
			Pam.showRewardedVideo();
		} else {
			Pam.showInterstitial();
		}
		await("closed", () -> calls.stream().anyMatch(c -> c.startsWith("closed ") || c.startsWith("failed ")));
	}

	/** Loads, shows (expecting these AdsListener calls), then the reload answers no-fill. */
	private void cycle(String network, AdType type, String unitId, String expected) throws Exception {
		// The single rule puts source s alone in TOP, so only the network under test is tried.
		backend.serve(mi(type, "", "'TOP':['s']", src("s", network, unitId, type, "PRICE"), ""));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		String placement = type == AdType.REWARDED_VIDEO ? RV : INTER;
		await(placement + " AVAILABLE", () -> calls.contains("state " + placement + " AVAILABLE"));
		fill(false); // for the reload after the show
		unitStates.clear();
		show(type);
		List<String> shown = new ArrayList<>(calls);
		shown.removeIf(c -> c.startsWith("state "));
		// The callbacks without state changes are joined with the placement name removed, e.g.
		// "closed Default Rewarded true" becomes "closed true".
		assertEquals(expected, String.join(", ", shown).replace(" " + placement, ""));
		// The reload after the show runs with fill off, so the unit reports NO_FILL and the
		// placement turns UNAVAILABLE.
		await("no-fill", () -> unitStates.contains(unitId + " NO_FILL"));
		assertFalse(Pam.isLoaded(type));
		assertTrue(calls.contains("state " + placement + " UNAVAILABLE"));
	}

	/**
	 * The sequence for networks that report both a click and a reward; a rewarded close carries
	 * true.
	 */
	private static final String FULL = "opened, impression, clicked, reward, closed true";

	@Test
	public void admob() throws Exception {
		// Interstitials grant no reward, so their close carries false.
		cycle("ADMOB", AdType.INTERSTITIAL, "ca-app-pub-1/2", "opened, impression, clicked, closed false");
	}

	@Test
	public void admobRewarded() throws Exception {
		cycle("ADMOB", AdType.REWARDED_VIDEO, "ca-app-pub-1/3", "opened, impression, reward, closed true");
	}

	@Test
	public void gam() throws Exception {
		cycle("GAM", AdType.INTERSTITIAL, "/1/inter", "opened, impression, clicked, closed false");
	}

	@Test
	public void gamRewarded() throws Exception {
		cycle("GAM", AdType.REWARDED_VIDEO, "/1/rewarded", "opened, impression, reward, closed true");
	}

	@Test
	public void fan() throws Exception {
		cycle("FAN", AdType.INTERSTITIAL, "fan_inter", "opened, impression, clicked, closed false");
	}

	@Test
	public void fanRewarded() throws Exception {
		cycle("FAN", AdType.REWARDED_VIDEO, "fan_rv", FULL);
	}

	@Test
	public void ironSource() throws Exception {
		cycle("IRONSOURCE", AdType.INTERSTITIAL, "is:i:7", "opened, impression, clicked, closed false");
	}

	@Test
	public void ironSourceRewarded() throws Exception {
		cycle("IRONSOURCE", AdType.REWARDED_VIDEO, "is:rv:8", FULL);
	}

	@Test
	public void unity() throws Exception {
		cycle("UNITY", AdType.REWARDED_VIDEO, "game:rewardedVideo", FULL);
	}

	@Test
	public void fyber() throws Exception {
		// the first load finds Fyber not yet started and fails; the retry a second later loads
		cycle("FYBER", AdType.REWARDED_VIDEO, "spot1", FULL);
	}

	@Test
	public void hyprmx() throws Exception {
		cycle("HYPRMX", AdType.REWARDED_VIDEO, "d:rewarded", "opened, impression, reward, closed true");
	}

	@Test
	public void ogury() throws Exception {
		cycle("OGURY", AdType.REWARDED_VIDEO, "ogury_rv", FULL);
		// The ORC event must carry rn coins and ra 25, values that appear nowhere in the served
		// instructions.
		await("the network's reward in the ORC event", () -> backend.getEventBatches().stream()
				.anyMatch(b -> b.contains("\"en\":\"ORC\"") && b.contains("\"rn\":\"coins\"") && b.contains("\"ra\":\"25\"")));
	}

	@Test
	public void vungle() throws Exception {
		cycle("VUNGLE", AdType.INTERSTITIAL, "VUNGLE_INTER", "opened, impression, clicked, closed false");
	}

	@Test
	public void unknownNetworkNeverFills() throws Exception {
		// NEWNET matches no known network, so its unit can only answer no-fill.
		backend.serve(mi(AdType.REWARDED_VIDEO, "", "'TOP':['s']", src("s", "NEWNET", "u1", AdType.REWARDED_VIDEO, "PRICE"), ""));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		await("no-fill", () -> unitStates.contains("u1 NO_FILL"));
		assertFalse(Pam.isLoaded(AdType.REWARDED_VIDEO));
	}

	@Test
	public void quickfillKeepsAPlacementWithoutItsOwnAdAvailable() throws Exception {
		AdType rv = AdType.REWARDED_VIDEO;
		// The two replaces prepend a second placement, "Quickfill Rewarded", and a rule 2 ahead of
		// rule 1. Rule 2 applies only to that placement and tops it with source qf, whose TEST
		// unit FILL fills. The default placement's rule still points at none, whose unit NO_FILL
		// never fills.
		backend.serve(mi(rv, "", "'TOP':['none']", src("none", "TEST", "NO_FILL", rv, "PRICE") + src("qf", "TEST", "FILL", rv, "PRICE"), "")
				.replace("\"placements\":[", "\"placements\":[{\"placementName\":\"Quickfill Rewarded\",\"adType\":\"REWARDED_VIDEO\",\"loadPolicy\":\"ONE\",\"isPreload\":true},")
				.replace("\"rules\":[", "\"rules\":[{\"ruleId\":2,\"conditions\":[\"placement == Quickfill Rewarded\"],\"waterfall\":{\"TOP\":[\"qf\"]}},"));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		await(RV + " AVAILABLE", () -> calls.contains("state " + RV + " AVAILABLE"));
		// the placement's own unit keeps answering no-fill, a cycle each time
		await("three no-fills", () -> unitStates.stream().filter(s -> s.equals("NO_FILL NO_FILL")).count() >= 3);
		// "NO_FILL NO_FILL" is unit id NO_FILL in state NO_FILL. Despite those repeated failures,
		// Default Rewarded never turned UNAVAILABLE and still reports loaded by name, so the
		// quickfill's ad covers it.
		assertFalse(calls.contains("state " + RV + " UNAVAILABLE"));
		assertTrue(Pam.isLoaded(rv, RV));
	}

	@Test
	public void auctionWinnerTopsTheBiddingSection() throws Exception {
		// Prices are in cents: 320 becomes the rpm 3.2 asserted below, which beats FAN's 150.
		com.facebook.biddingkit.auction.Auction.cpmCents.put(FacebookBidder.NAME, 150.0);
		com.facebook.biddingkit.auction.Auction.cpmCents.put(IronSourceBidder.NAME, 320.0);
		AdType rv = AdType.REWARDED_VIDEO;
		// Both sources are AUCTION units listed under BIDDING and under the auction info for
		// rewarded video; the init policy setting is spliced into mediationSettings.
		backend.serve(mi(rv, ",'adNetworksInitializationPolicy':'INIT_AD_NETWORKS_ON_CONSTRUCTION'", "'BIDDING':['fan','is']",
				src("fan", "FAN", "fan_rv", rv, "AUCTION") + src("is", "IRONSOURCE", "is:rv:9", rv, "AUCTION"),
				",'auction':{'info':{'REWARDED_VIDEO':['fan','is']}}"));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		show(rv);
		assertTrue(unitStates.contains("is:rv:9 SHOWING"));
		// The losing bidder's unit never enters LOADING; the check runs on the whole list's text.
		assertFalse(unitStates.toString().contains("fan_rv LOADING"));

		// The flag is set around the call, as tearDownHost does for reset. Element 2 is the map of
		// placements, whose private waterfall fields are then read by reflection.
		DebugFlags.enabled = true;
		Map<?, ?> placements = (Map<?, ?>) Pam.getInternalStateForTesting()[2];
		DebugFlags.enabled = false;
		List<String> order = new ArrayList<>();
		for (Object placement : placements.values()) {
			for (AdUnitsManager.AdUnit unit : (AdUnitsManager.Waterfall) getField(AdUnitsManager.Placement.class, placement, "waterfall")) {
				order.add(unit.getInfo().network + " " + unit.getInfo().rpm);
			}
		}
		// The winner comes first with rpm 3.2, and the loser follows with rpm 0.0 rather than its
		// 1.5 bid.
		assertEquals(List.of("IRONSOURCE 3.2", "FAN 0.0"), order);
		// The AR event indexes networks from 0, here IRONSOURCE with 3.2 at index 0 and FAN at
		// index 1.
		await("AR event", () -> backend.getEventBatches().stream().anyMatch(b -> b.contains("\"en\":\"AR\"")
				&& b.contains("\"AN0\":\"IRONSOURCE\"") && b.contains("\"AB0\":3.2") && b.contains("\"AN1\":\"FAN\"")));
	}

	@Test
	public void auctionWinnerReloadsAfterChangedInstructions() throws Exception {
		// This time FAN's 275 beats IRONSOURCE's 190, so fan_rv is the unit shown.
		com.facebook.biddingkit.auction.Auction.cpmCents.put(FacebookBidder.NAME, 275.0);
		com.facebook.biddingkit.auction.Auction.cpmCents.put(IronSourceBidder.NAME, 190.0);
		AdType rv = AdType.REWARDED_VIDEO;
		String sources = src("fan", "FAN", "fan_rv", rv, "AUCTION") + src("is", "IRONSOURCE", "is:rv:9", rv, "AUCTION");
		String auction = ",'auction':{'info':{'REWARDED_VIDEO':['fan','is']}}";
		// Max age 0 sends every later fetch back to the backend, so the instructions served next
		// are picked up.
		backend.setMaxAgeSeconds(0);
		backend.serve(mi(rv, "", "'BIDDING':['fan','is']", sources, auction));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		await(RV + " AVAILABLE", () -> calls.contains("state " + RV + " AVAILABLE"));
		// one unrelated setting changes: the show's cycle takes the new instructions and runs a new auction
		backend.serve(mi(rv, ",'loadAdTimeoutSeconds':20", "'BIDDING':['fan','is']", sources, auction));
		show(rv);
		assertTrue(unitStates.contains("fan_rv SHOWING"));
		// After the show the winning unit loads again, and the placement returns to AVAILABLE.
		await("the winner reloaded: " + RV + " AVAILABLE", () -> calls.contains("state " + RV + " AVAILABLE"));
	}

	@Test
	public void testIntegrationGoesThroughEveryRewardedNetwork() throws Exception {
		AdType rv = AdType.REWARDED_VIDEO;
		// TEST gets unit FILL; the others get ids of the form "x:y:NETWORK", e.g. "x:y:OGURY".
		String[] networks = {"ADMOB", "FAN", "IRONSOURCE", "UNITY", "HYPRMX", "OGURY", "VUNGLE", "TEST"};
		StringBuilder sources = new StringBuilder();
		for (String network : networks) {
			sources.append(src(network, network, network.equals("TEST") ? "FILL" : "x:y:" + network, rv, "PRICE"));
		}
		// Preload is turned off so placements do not load on their own, and the empty waterfall
		// string leaves the rule's waterfall empty.
		backend.serve(mi(rv, "", "", sources.toString(), "").replace("\"isPreload\":true", "\"isPreload\":false"));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		Pam.testIntegration(activity);
		// testIntegration logs under tag PAM-TEST and ends with "* Finished."; each network must
		// have logged a line starting "* NETWORK Loaded, calling show()".
		await("Finished.", () -> log().contains("* Finished."));
		List<String> log = log();
		for (String network : networks) {
			assertTrue(network + " in " + log, log.stream().anyMatch(m -> m.startsWith("* " + network + " Loaded, calling show()")));
		}
	}

	/**
	 * The messages logged under PAM-TEST, as recorded by Robolectric's log shadow, in order.
	 */
	private static List<String> log() {
		return ShadowLog.getLogsForTag("PAM-TEST").stream().map(l -> l.msg).collect(Collectors.toList());
	}

	@Test
	public void ironSourceShowTimeoutFiresOnEveryShow() throws Exception {
		// The show timeout is set to 1000 ms in mediationSettings.
		backend.serve(mi(AdType.REWARDED_VIDEO, ",'ironSourceShowTimeoutMillis':1000", "'TOP':['s']",
				src("s", "IRONSOURCE", "is:rv:10", AdType.REWARDED_VIDEO, "PRICE"), ""));
		initPam(Pam.PrivacyConsent.NON_RESTRICTED);
		show(AdType.REWARDED_VIDEO);
		assertTrue(calls.contains("closed " + RV + " true"));
		// the SDK goes silent: the second show gets no callback
		IronSource.setISDemandOnlyRewardedVideoListener(null);
		try {
			show(AdType.REWARDED_VIDEO);
		} finally {
			// Restores the helper singleton as listener so later tests get callbacks again.
			IronSource.setISDemandOnlyRewardedVideoListener(IronSourceHelper.getInstance());
		}
		// The only callback besides state changes is the timeout failure, so the timeout fires on
		// the second show and not just the first.
		assertEquals(List.of("failed " + RV + " TIMEOUT"), calls.stream().filter(c -> !c.startsWith("state ")).collect(Collectors.toList()));
	}
}
