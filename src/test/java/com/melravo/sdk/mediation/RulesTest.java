/*
 * Every rule check evaluates conditions against one fixed parameter map: country IL, _tier b,
 * apiLevel 35, limitedAdTracking false. A condition reads "name op value". == and in compare text,
 * > and < compare string order, and gt, lt and eq compare numbers. All conditions must hold, and a
 * missing parameter fails under any operator. The remaining tests cover the resolver's first-match
 * choice, the short-id round trip, the mock auction's winner and Backoff's delays.
 */
package com.melravo.sdk.mediation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.GsonBuilder;
import com.melravo.sdk.common.Backoff;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The waterfall rules the placements are resolved by, network short ids, the mock auction and the retry back-off. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	/**
	 * Filled by the initializer block below; JUnit builds a new instance per test, so each test
	 * starts from these four values.
	 */
	private final RequestParams.ParamMap params = new RequestParams.ParamMap();

	{
		params.put("country", "IL");
		params.put("_tier", "b");
		params.put("apiLevel", 35);
		params.put("limitedAdTracking", false);
	}

	private boolean matches(String... conditions) {
		return RuleEvaluator.getInstance().matchesAll(params, Arrays.asList(conditions));
	}

	@Test
	public void inAndEqualsMatchTheParameterText() {
		assertTrue(matches("country in ['US', 'IL']"));
		assertFalse(matches("country in ['US','FR']"));
		assertTrue(matches("_tier == b"));
		assertFalse(matches("_tier == a"));
		// Booleans compare as text too, so false == false holds.
		assertTrue(matches("limitedAdTracking == false"));
		assertFalse(matches("limitedAdTracking == true"));
	}

	@Test
	public void greaterAndLessCompareStrings() {
		// _tier is b: "b" > "a" holds, while b and c on the right fail; < mirrors this.
		assertTrue(matches("_tier > a"));
		assertFalse(matches("_tier > b"));
		assertFalse(matches("_tier > c"));
		assertTrue(matches("_tier < c"));
		assertFalse(matches("_tier < b"));
		assertFalse(matches("_tier < a"));
	}

	@Test
	public void gtLtEqCompareNumbers() {
		assertTrue(matches("apiLevel gt 21"));
		assertFalse(matches("apiLevel gt 35"));
		assertTrue(matches("apiLevel lt 100"));
		assertFalse(matches("apiLevel lt 35"));
		assertTrue(matches("apiLevel eq 35"));
		// eq is numeric, so 35 is not 34.5.
		assertFalse(matches("apiLevel eq 34.5"));
	}

	@Test
	public void allConditionsMustMatchAndAMissingParameterNeverDoes() {
		// An empty condition list always matches.
		assertTrue(matches());
		assertTrue(matches("country == IL", "apiLevel gt 21"));
		assertFalse(matches("country == IL", "_tier == a"));
		// _level is absent, so ==, in and lt all fail on it.
		assertFalse(matches("_level == 3"));
		assertFalse(matches("_level in ['3']"));
		assertFalse(matches("_level lt 10"));
	}

	@Test
	public void resolverPicksTheFirstMatchingRule() {
		String json = "{interstitial: {sources: {"
				+ "a: {network: 'TEST', appId: 'x', unitId: 'A', adType: 'INTERSTITIAL'},"
				+ "b: {network: 'TEST', appId: 'x', unitId: 'B', adType: 'INTERSTITIAL'}}, rules: ["
				+ "{ruleId: 1, conditions: ['placement == Bonus'], waterfall: {TOP: ['a']}},"
				+ "{ruleId: 2, conditions: ['country == IL'], waterfall: {TOP: ['b'], BOTTOM: ['a']}},"
				+ "{ruleId: 3, conditions: [], waterfall: {TOP: ['a']}}]}}";
		// AdUnitInfoDeserializer builds the sources; the unquoted and single-quoted JSON parses
		// because Gson's fromJson reads leniently.
		MediationInstructions mi = new GsonBuilder().registerTypeAdapter(AdUnitInfo.class, new AdUnitInfoDeserializer())
				.create().fromJson(json, MediationInstructions.class);
		RuleResolver resolver = new RuleResolver(mi);

		// "Bonus" matches rule 1 by its placement condition. The default placement falls through
		// to rule 2 through country IL, ahead of the unconditional rule 3.
		assertEquals("1", resolver.resolve("Bonus", params, AdType.INTERSTITIAL).ruleId);
		RuleResolver.WaterfallResult result = resolver.resolve("Default Interstitial", params, AdType.INTERSTITIAL);
		assertEquals("2", result.ruleId);
		assertEquals("B", result.waterfall.get(WaterfallSection.TOP).get(0).unitId);
		assertEquals("A", result.waterfall.get(WaterfallSection.BOTTOM).get(0).unitId);
		// The placement value used for matching is not left in the caller's map.
		assertFalse(params.containsKey("placement"));
	}

	@Test
	public void everyNetworkComesBackFromItsShortId() {
		for (AdNetworkType network : AdNetworkType.values()) {
			// A round trip for every value; two networks sharing a short id would make one of them
			// fail here.
			assertEquals(network, AdNetworkType.fromShortId(network.getShortId()));
		}
	}

	@Test
	public void mockAuctionGivesTheFirstBidderTheTopPrice() throws Exception {
		List<BiddingClient.Bidder> bidders = new ArrayList<>(List.of(
				new BiddingClient.Bidder(new AdUnitInfo(AdNetworkType.FAN, "a", "fan_rv", AdType.REWARDED_VIDEO), "t1"),
				new BiddingClient.Bidder(new AdUnitInfo(AdNetworkType.IRONSOURCE, "a", "is:rv", AdType.REWARDED_VIDEO), "t2")));
		MockAuctionClient client = new MockAuctionClient();
		// The client reports through the callback, and the queue lets the test wait up to 5 s for
		// the result.
		client.setup(new Auction.AuctionContext(RuntimeEnvironment.getApplication(), AdType.REWARDED_VIDEO, "u", bidders, 1000, false));
		BlockingQueue<BiddingClient.Result> results = new LinkedBlockingQueue<>();
		client.startAuction(results::add);
		BiddingClient.Bid winner = results.poll(5, TimeUnit.SECONDS).getWinningBid();
		assertEquals("fan_rv", winner.getBidder().getAdUnitInfo().unitId);
		// The first bidder in the list wins at 9.99.
		assertEquals(9.99, winner.getPrice(), 0.001);
	}

	@Test
	public void backoffDoublesUpToItsMaximumUntilReset() {
		// Delays start at 0 before any failure, then go 2000 ms and double on each failure up to
		// 64000. The next doubling, 128000, is capped to 120000 and stays there.
		Backoff backoff = new Backoff(2, 120);
		assertEquals(0, backoff.nextDelayMillis());
		for (long expected : new long[]{2000, 4000, 8000, 16000, 32000, 64000, 120000, 120000}) {
			backoff.recordFailure();
			assertEquals(expected, backoff.nextDelayMillis());
		}
		// reset returns the delay to 0 until the next failure.
		backoff.reset();
		assertEquals(0, backoff.nextDelayMillis());
	}
}
