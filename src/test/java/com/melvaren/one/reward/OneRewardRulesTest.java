/*
 * Checks the parsing rules of the reward models and the listener rules of EventDispatcher, with no
 * server involved. Each test builds widget data from widgetData, edits part of it in place and
 * parses it again. Later asserts in a test therefore see every earlier edit. Parsing always goes
 * through parse, and assertRejected expects a JSONException for data that a mandatory field makes
 * invalid.
 */
package com.melvaren.one.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.melvaren.events.Event;
import com.melvaren.events.EventCallback;
import com.melvaren.events.EventDispatcher;
import com.melvaren.one.reward.models.IBonusMultiplierModel;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.IPromotionModel;
import com.melvaren.one.reward.models.OneRewardResponseModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The models' and the event dispatcher's rules, on widget data built here. */
@RunWith(RobolectricTestRunner.class)
public class OneRewardRulesTest {
	/**
	 * Seconds since the epoch, read once when the class loads. Every time field in the widget data
	 * is an offset from it, so the expirations at NOW + 60 stay a minute ahead of the server's
	 * timestamp.
	 */
	private static final long NOW = System.currentTimeMillis() / 1000;

	/** Widget data with all required fields: server time NOW, rates 0-9.99 at 10 and 10-99.99 at 12. */
	private static JSONObject widgetData() throws JSONException {
		// Builds a new object on each call, so one test's edits never reach another test. The two
		// status-points rates leave no gap at whole cents: 9.99 falls in the first rate and 10 in
		// the second. Reward credits have a bonus multiplier but no rates at all.
		return new JSONObject("{'oneApiVersion': '2.0', 'timestamp': " + NOW + ", 'expiration': " + (NOW + 60) + ","
				+ "'config': {'trVersion': '1.0', 'cdnWebsiteUrl': 'https://cdn.test/w/', 'statusChangeRetryCount': 1, 'retryBackoff': 1,"
				+ " 'trUrl': 'https://tr.test', 'trApiKey': 'K', 'newUserStatusPoints': 0, 'rewardCreditsCap': 1000, 'statuses': []},"
				+ "'status': {'statusId': 1, 'statusPoints': 10, 'statusPointsCurrentYear': 7, 'statusPointsUntilStatusUp': 90,"
				+ " 'statusExpiration': 0, 'statusPointsExpiration': 0, 'lastStatusChangeTime': 0, 'statusIdPostExpiration': 1},"
				+ "'exchangeRate': {'expiration': " + (NOW + 60) + ", 'currency': 'USD',"
				+ " 'statusPoints': {'bonusMultiplier': 0, 'rates': [{'lowerBound': 0, 'upperBound': 9.99, 'baseRate': 10},"
				+ "   {'lowerBound': 10, 'upperBound': 99.99, 'baseRate': 12}]},"
				+ " 'rewardCredits': {'bonusMultiplier': 0.5, 'rates': []}}}");
	}

	/**
	 * Hands the model both the object and its text; a missing or null mandatory field surfaces
	 * here as a JSONException.
	 */
	private static IOneRewardResponseModel parse(JSONObject json) throws JSONException {
		return new OneRewardResponseModel(json, json.toString());
	}

	@Test
	public void pricePointBoundsAreInclusiveInCentsAndTheLastRateCoversTheRest() throws Exception {
		IBonusMultiplierModel statusPoints = parse(widgetData()).getExchangeRate().getStatusPoints();
		// 9.99 lies within the first rate's inclusive upper bound. 250 is above every bound but
		// still takes the last rate's 12.
		assertEquals(10f, statusPoints.getBaseRateForPrice(9.99f), 0);
		assertEquals(12f, statusPoints.getBaseRateForPrice(10f), 0);
		assertEquals(12f, statusPoints.getBaseRateForPrice(250f), 0);
		assertTrue(statusPoints.getRates().get(0).isPriceInBound(0f));
		// 10 lies above the first rate's upper bound of 9.99, so that rate does not hold it.
		assertFalse(statusPoints.getRates().get(0).isPriceInBound(10f));
		// 9.99 at rate 10 gives 99.9, and 100 is expected, so the value is not truncated to 99.
		assertEquals(100, statusPoints.getValueForPrice(9.99f));
		// The bonus multiplier of 0.5 does not help here: with no rates, the amount 5 buys no
		// reward credits.
		assertEquals(0, parse(widgetData()).getExchangeRate().getRewardCreditsForAmount(5)); // no rates
	}

	@Test
	public void obsoleteApiReadsTheOlderFieldNames() throws Exception {
		JSONObject json = widgetData();
		// Without oneApiVersion the data counts as the obsolete API, reported as version 1.0.
		json.remove("oneApiVersion");
		// Only the obsolete API reads statusPointsCurrent. So 5 is expected here, but 7
		// (statusPointsCurrentYear) once the version is back.
		json.getJSONObject("status").put("statusPointsCurrent", 5);
		// Runs from 10 s before NOW to 10 s after it, so it is active when parsed; DOUBLE_SP is
		// the older type name.
		json.put("promotions", new JSONArray().put(new JSONObject()
				.put("id", "p").put("type", "DOUBLE_SP").put("name", "n").put("description", "").put("startTime", NOW - 10)
				.put("endTime", NOW + 10).put("statusPointsFactor", 1)));
		IOneRewardResponseModel obsolete = parse(json);
		assertTrue(obsolete.isObsoleteApi());
		assertEquals("1.0", obsolete.getApiVersion());
		assertEquals(5, obsolete.getStatus().getStatusPointsInCurrentYear());
		IPromotionModel promotion = obsolete.getPromotions().get(0);
		assertEquals("SP_MULTIPLIER", promotion.getType());
		assertEquals(2f, promotion.getStatusPointsMultiplier(), 0); // factor 1 + 1
		// The single promotion makes the status-points multiplier 2, and since it is no status
		// boost, no boost is active.
		assertEquals(2f, obsolete.getPromotionsModel().getMultiplyStatusPointsPromotionsMultiplier(), 0);
		assertFalse(obsolete.getPromotionsModel().isStatusBoostActive());

		// The same object, still holding statusPointsCurrent, now parses with the version field
		// present and no promotions.
		json.put("oneApiVersion", "2.0").remove("promotions");
		assertEquals(7, parse(json).getStatus().getStatusPointsInCurrentYear());
		// With no promotions, the reward-credits multiplier is the neutral 1, not 0.
		assertEquals(1f, parse(widgetData()).getPromotionsModel().getMultiplyRewardCreditsPromotionsMultiplier(), 0);
	}

	@Test
	public void mandatoryStringsRejectMissingAndNullButTakeEmpty() throws Exception {
		JSONObject json = widgetData();
		json.getJSONObject("exchangeRate").put("currency", "");
		// An empty currency is kept as it is; only JSON null and an absent key are rejected.
		assertEquals("", parse(json).getExchangeRate().getCurrency());
		// Each edit builds on the last: this null replaces the empty string, and the next step
		// removes the key.
		json.getJSONObject("exchangeRate").put("currency", JSONObject.NULL);
		assertRejected(json);
		json.getJSONObject("exchangeRate").remove("currency");
		assertRejected(json);
	}

	@Test
	public void expiryAndPromotionTimesFollowTheServersClock() throws Exception {
		// The server's clock is 1000 s behind the device's.
		JSONObject json = widgetData().put("timestamp", NOW - 1000);
		// This is 500 s after the server's timestamp, so the rate is not expired although the time
		// lies in the device's past.
		json.getJSONObject("exchangeRate").put("expiration", NOW - 500);
		// Starts 10 s before the server's time and ends 100 s after it.
		json.put("promotions", new JSONArray().put(new JSONObject()
				.put("id", "p").put("type", "STATUS_BOOST").put("name", "n").put("description", "d")
				.put("startTime", NOW - 1010).put("endTime", NOW - 900).put("statusBoostFactor", 2)));
		IOneRewardResponseModel data = parse(json);
		assertFalse(data.getExchangeRate().isExpired());
		long left = data.getPromotions().get(0).getTimeTillFinish();
		// About 100 s are left by the server's clock; the lower bound of 98 allows for seconds
		// passing after NOW was read.
		assertTrue(left >= 98 && left <= 100);
		assertTrue(data.getPromotions().get(0).isActive());
		// An expiration equal to the server's timestamp already counts as expired.
		json.getJSONObject("exchangeRate").put("expiration", NOW - 1000);
		assertTrue(parse(json).getExchangeRate().isExpired());
	}

	@Test
	public void eventDispatcherRemovesEveryMatchingListenerByIdentity() {
		EventDispatcher dispatcher = new EventDispatcher();
		List<String> calls = new ArrayList<>();
		EventCallback first = e -> calls.add("first " + e.getType());
		EventCallback second = e -> calls.add("second " + e.getType());
		dispatcher.addEventListener("a", first);
		dispatcher.addEventListener("a", second);
		// The same callback registered twice under "a" is kept twice and called twice, in order of
		// registration.
		dispatcher.addEventListener("a", first);
		dispatcher.addEventListener("b", first);
		dispatcher.dispatchEvent(new Event("a", null));
		assertEquals(List.of("first a", "second a", "first a"), calls);
		calls.clear();
		// Removes both registrations of first under "a", found by identity, but leaves first under
		// "b".
		dispatcher.removeEventListener("a", first);
		dispatcher.dispatchEvent(new Event("a", null));
		dispatcher.dispatchEvent(new Event("b", null));
		assertEquals(List.of("second a", "first b"), calls);

		// a one-shot listener removes itself while the event is dispatched
		calls.clear();
		// A lambda cannot name the variable it initializes, so the callback reads itself from this
		// array.
		EventCallback[] once = new EventCallback[1];
		once[0] = e -> {
			calls.add("once " + e.getType());
			dispatcher.removeEventListener("c", once[0]);
		};
		dispatcher.addEventListener("c", once[0]);
		dispatcher.addEventListener("c", second);
		// Removing itself while being called does not make the dispatch skip second, and the next
		// dispatch no longer calls it.
		dispatcher.dispatchEvent(new Event("c", null));
		dispatcher.dispatchEvent(new Event("c", null));
		assertEquals(List.of("once c", "second c", "second c"), calls);
	}

	/**
	 * fail throws AssertionError, which the catch of JSONException does not take, so data that
	 * parses fails the test.
	 */
	private static void assertRejected(JSONObject json) {
		try {
			parse(json);
			fail("parsed " + json);
		} catch (JSONException expected) {
		}
	}
}
