/*
 * Runs OneReward against a local RewardsBackend HTTP server through RewardsHost, which makes each
 * request complete before the calling method returns and records every event sent. Tests call the
 * public methods, then check the last event of a type, the backend's recorded requests and
 * data-warehouse events, or the popup activity that Robolectric builds from the intent OneReward
 * starts. The status-change retry timers advance only while the main looper is idled, and the
 * popup's timeout task is run by hand. Each test gets a new host in setUp, and tearDown closes any
 * popup and stops the server.
 */
package com.melvaren.one.reward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.melvaren.ErrorCodes;
import com.melvaren.events.Event;
import com.melvaren.one.reward.events.OneRewardEvent;
import com.melvaren.one.reward.events.OneRewardPopupEvent;
import com.melvaren.one.reward.events.TotalRewardsEvent;
import com.melvaren.one.reward.models.BoolWrapper;
import com.melvaren.one.reward.models.IExchangeRateModel;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.TotalRewardsResponseModel;
import com.melvaren.one.reward.popup.JSInterface;
import com.melvaren.one.reward.popup.OneRewardPopup;
import com.melvaren.one.reward.popup.PopupConfig;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Constructor;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TimerTask;

import backend.RewardsBackend;

@RunWith(RobolectricTestRunner.class)
public class OneRewardTest {
	private RewardsHost host;

	@Before
	public void setUp() throws Exception {
		host = new RewardsHost();
	}

	@After
	public void tearDown() {
		// close is static, so it reaches a popup that a test left open before the next test opens
		// its own.
		OneRewardPopup.close();
		host.backend.stop();
	}

	@Test
	public void initReceivesTheUsersDataOrTheErrorCode() throws Exception {
		// player-1 is a user in rewards-user.json. The backend adds that user's record to the
		// app's data and shifts its times to now.
		host.init("player-1");
		IOneRewardResponseModel data = ((OneRewardEvent) host.last(OneRewardEvent.RECEIVED)).getData();
		assertEquals(2, data.getStatus().getStatusId());
		assertEquals(1200, data.getStatus().getStatusPointsInCurrentYear());
		// The backend rewrites trUrl to its own /tr, which later lets total-rewards requests reach
		// the same server.
		assertEquals(host.backend.getUrl() + "/tr", data.getConfig().getTrUrl());
		assertEquals(3, data.getConfig().getStatuses().size());
		assertEquals("USD", data.getExchangeRate().getCurrency());
		assertEquals(5, data.getPromotions().size());
		// The backend leaves the record's statusChangeEvent out until setStatusChangeAfter lets it
		// in, so a first fetch has none.
		assertNull(data.getStatusChangeEvent());
		RewardsBackend.Request request = host.backend.getRequests("/widgetData").get(0);
		assertEquals("appKey=" + RewardsHost.APP_KEY, request.query);
		assertEquals("session-1", new JSONObject(request.body).getString("sessionId"));

		// Drops the required status from the answer, which the SDK reports as malformed JSON.
		host.backend.setWithoutStatus(true);
		host.oneReward.retrieveOneRewardData();
		assertEquals(ErrorCodes.JSON_MALFORMED, host.last(OneRewardEvent.ERROR).getErrorCode());

		// With the server stopped the connection fails, which gives IO_ERROR rather than a JSON
		// error.
		host.backend.stop();
		host.oneReward.retrieveOneRewardData();
		assertEquals(ErrorCodes.IO_ERROR, host.last(OneRewardEvent.ERROR).getErrorCode());

		int requests = host.backend.getRequests().size();
		// A null session id fails before any request is made: the request count taken above stays
		// the same.
		host.oneReward.init(host.backend.getUrl(), RewardsHost.APP_KEY, "player-1", null, "USD", "android", "en");
		assertEquals(ErrorCodes.APP_CREDENTIALS_NOT_SET, host.last(OneRewardEvent.ERROR).getErrorCode());
		assertEquals(requests, host.backend.getRequests().size());
	}

	@Test
	public void exchangeRateAndPromotionsPriceAnAmount() {
		assertNull(host.oneReward.getExchangeRate()); // nothing received yet
		assertNull(host.oneReward.getAppRewards());
		host.init("player-1");
		IExchangeRateModel rate = host.oneReward.getExchangeRate();
		assertEquals(50, rate.getStatusPointsForAmount(5));
		// getRewardCreditsForAmount sets capped.value to show whether the cap cut the result; 5
		// gives 15, under the cap.
		BoolWrapper capped = new BoolWrapper();
		assertEquals(15, rate.getRewardCreditsForAmount(5, capped));
		assertFalse(capped.value);
		assertEquals(100, rate.getRewardCreditsForAmount(50, capped)); // 150 over the cap of 100
		assertTrue(capped.value);
		assertFalse(rate.isExpired());
		// Seconds until the rate expires, at most 3600; the lower bound of 3590 leaves room for
		// the time the test takes.
		long expiresIn = host.oneReward.getExpiration();
		assertTrue(expiresIn > 3590 && expiresIn <= 3600);
		// Active: boost 1, status points x2 and x1.5 (DOUBLE_SP), reward credits x1.5; the boost of 3 has ended.
		assertTrue(host.oneReward.getStatusBoostActive());
		assertEquals(1, host.oneReward.getStatusBoostFactorSum());
		assertEquals(2.5f, host.oneReward.getStatusPointsPromotionMultiplierSum(), 1e-6f);
		assertEquals(1.5f, host.oneReward.getRewardCreditsPromotionMultiplierSum(), 1e-6f);
		// 3 is expected while the boost of 1 is active, against the original 2.
		assertEquals(3, host.oneReward.getStatusId());
		assertEquals(2, host.oneReward.getOriginalStatusId());
	}

	@Test
	public void checkForStatusChangeRetriesWithBackoffUntilTheStatusChanges() {
		// widgetData requests 1 to 3 come without statusChangeEvent; the fourth carries it.
		host.backend.setStatusChangeAfter(3);
		host.init("player-1");
		// Fetches at once, which makes widgetData request 2, and this request finds no status
		// change.
		host.oneReward.checkForStatusChange();
		assertEquals(2, host.widgetDataRequests());
		// retryBackoff 1 s: retry n waits n * n s
		ShadowLooper main = shadowOf(Looper.getMainLooper());
		// Retry 1 falls due at 1 s: no request at 999 ms, then request 3 at exactly 1000 ms.
		main.idleFor(Duration.ofMillis(999));
		assertEquals(2, host.widgetDataRequests());
		main.idleFor(Duration.ofMillis(1));
		assertEquals(3, host.widgetDataRequests());
		// Retry 2 waits 2 × 2 = 4 s, so request 4 comes only after 3999 + 1 ms; request 3 still
		// had no status change.
		main.idleFor(Duration.ofMillis(3999));
		assertEquals(3, host.widgetDataRequests());
		assertNull(host.last(OneRewardEvent.STATUS_CHANGE));
		main.idleFor(Duration.ofMillis(1));
		// Request 4's answer carries the statusChangeEvent, which arrives as a STATUS_CHANGE
		// event.
		IOneRewardResponseModel data = ((OneRewardEvent) host.last(OneRewardEvent.STATUS_CHANGE)).getData();
		assertEquals(1, data.getStatusChangeEvent().getPreviousStatusId());
		assertEquals("T-1001", data.getStatusChangeEvent().getEvent().getTransactionId());
		// A minute later there is no further request: the retries stop once the status has
		// changed.
		main.idleFor(Duration.ofMinutes(1));
		assertEquals(4, host.widgetDataRequests());
	}

	@Test
	public void totalRewardsGivesTheBalancesOrTheErrorCode() throws Exception {
		// Before init no widget data has been received, so total rewards fail with
		// ONE_REWARD_DATA_MISSING.
		host.oneReward.retrieveTotalRewardsData();
		assertEquals(ErrorCodes.ONE_REWARD_DATA_MISSING, host.last(TotalRewardsEvent.ERROR).getErrorCode());

		// Makes init also fetch total rewards, with no separate call.
		host.oneReward.autoRetrieveTotalRewardsOnInit = true;
		host.init("player-1");
		TotalRewardsResponseModel tr = ((TotalRewardsEvent) host.last(TotalRewardsEvent.RECEIVED)).getData();
		assertEquals(150, tr.getRewardCreditsBalance());
		assertEquals("SLV", tr.getTierCode());
		// The SDK posts to the trUrl that the backend set, with the account in body and the API
		// key in header.
		JSONObject sent = new JSONObject(host.backend.getRequests("/tr/getUserInfo").get(0).body);
		assertEquals("ACC1", sent.getJSONObject("body").getString("accountId"));
		assertEquals("TR-DEMO-KEY", sent.getJSONObject("header").getString("apiKey"));

		host.oneReward.autoRetrieveTotalRewardsOnInit = false;
		int[] codes = new int[3];
		// Players 2, 3 and 4 each lead to one error code, kept in codes and checked below; each
		// init switches the user before the retrieve.
		for (int i = 0; i < 3; i++) {
			host.init("player-" + (i + 2));
			host.oneReward.retrieveTotalRewardsData();
			codes[i] = host.last(TotalRewardsEvent.ERROR).getErrorCode();
		}
		assertEquals(ErrorCodes.TR_DISABLED, codes[0]);
		assertEquals(ErrorCodes.TR_ACCOUNT_ID_NOT_FOUND, codes[1]);
		assertEquals(ErrorCodes.TR_DATA_ERROR, codes[2]);
	}

	@Test
	public void popupShowsTheWidgetAndTalksToTheHost() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		host.init("player-1");
		// Starts the popup activity from the game activity. Robolectric only records the intent,
		// so the popup is built by hand below.
		host.oneReward.openPopup(game, "store");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(OneRewardPopup.class.getName(), intent.getComponent().getClassName());
		// The extras carry the deeplink and the CDN URL that came in the widget data.
		PopupConfig config = new PopupConfig(intent.getExtras());
		assertEquals("store", config.getDeeplink());
		assertEquals(host.backend.getUrl() + "/widget/", config.getCdnUrl());

		ActivityController<OneRewardPopup> popup = Robolectric.buildActivity(OneRewardPopup.class, intent).setup();
		// The popup's WebView, taken from its window's views.
		WebView webView = com.melravo.ManagedOneReward.webViewIn(popup.get().getWindow().getDecorView());
		ShadowWebView page = shadowOf(webView);
		Uri loaded = Uri.parse(page.getLastLoadedUrl());
		assertEquals(config.getWidgetUrl(), loaded.toString());
		// With the query removed, the loaded URL is the CDN address; userId and statusId come as
		// query parameters, with statusId the boosted 3.
		assertEquals(host.backend.getUrl() + "/widget/", loaded.buildUpon().clearQuery().build().toString());
		assertEquals("player-1", loaded.getQueryParameter("userId"));
		assertEquals("3", loaded.getQueryParameter("statusId"));
		// the box fits the (portrait) screen's width
		assertTrue(((View) webView.getParent()).getLayoutParams().width <= popup.get().getResources().getDisplayMetrics().widthPixels);
		// a page on the CDN stays in the popup's WebView
		String onCdn = host.backend.getUrl() + "/widget/help";
		// A URL under the CDN address loads in the same WebView; it neither opens another activity
		// nor finishes the popup.
		page.getWebViewClient().shouldOverrideUrlLoading(webView, onCdn);
		assertNull(shadowOf(popup.get()).getNextStartedActivity());
		assertEquals(onCdn, page.getLastLoadedUrl());
		assertFalse(popup.get().isFinishing());

		// The object that the page reaches as APP.
		JSInterface app = (JSInterface) page.getJavascriptInterface("APP");
		// setAsComplete leaves the WebView visible.
		app.setAsComplete();
		assertEquals(View.VISIBLE, webView.getVisibility());
		// Any other text is passed on as a DATA_RECEIVED event, with the text as its data.
		app.passData("{\"tab\":\"store\"}");
		assertEquals("{\"tab\":\"store\"}", host.last(OneRewardPopupEvent.DATA_RECEIVED).getData());
		// This text makes the SDK fetch widget data again (request 2) and is not sent as
		// DATA_RECEIVED: the last such event is still the earlier one.
		app.passData("OneRewardPopupEvent.updateWidgetData");
		assertEquals(2, host.widgetDataRequests());
		assertEquals("{\"tab\":\"store\"}", host.last(OneRewardPopupEvent.DATA_RECEIVED).getData());

		// A URL outside the CDN opens in another app through an ACTION_VIEW intent.
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "https://example.org/terms");
		Intent external = shadowOf(popup.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("https://example.org/terms", external.getDataString());

		app.closePopup();
		assertTrue(popup.get().isFinishing());
		popup.pause().stop().destroy();
		// Finishing and destroying the popup starts nothing on the game activity.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void popupThatTimesOutStaysClosed() throws Exception {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		host.init("player-1");
		host.oneReward.openPopup(game, null);
		ActivityController<OneRewardPopup> popup =
				Robolectric.buildActivity(OneRewardPopup.class, shadowOf(game).getNextStartedActivity()).setup();
		// Runs the timeout task now instead of waiting 30 s. The task sends TIMEOUT as popup data
		// and finishes the popup.
		timeoutTaskOf(popup.get()).run();
		assertEquals(OneRewardPopupEvent.TIMEOUT, host.last(OneRewardPopupEvent.DATA_RECEIVED).getData());
		assertTrue(popup.get().isFinishing());
		popup.pause().stop().destroy();
		// No popup is started again after the timed-out one is destroyed.
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void popupOpenedAgainReplacesTheShownOneAndCanBeClosed() {
		Activity game = Robolectric.buildActivity(Activity.class).setup().get();
		host.init("player-1");
		host.oneReward.openPopup(game, null);
		ActivityController<OneRewardPopup> first =
				Robolectric.buildActivity(OneRewardPopup.class, shadowOf(game).getNextStartedActivity()).setup();
		// A second openPopup finishes the popup already shown before the new one is built.
		host.oneReward.openPopup(game, null);
		assertTrue(first.get().isFinishing());
		ActivityController<OneRewardPopup> second =
				Robolectric.buildActivity(OneRewardPopup.class, shadowOf(game).getNextStartedActivity()).setup();
		first.pause().stop().destroy(); // after the new popup's onCreate
		// The first popup was destroyed after the second was created, yet close still finishes the
		// second.
		OneRewardPopup.close();
		assertTrue(second.get().isFinishing());
		second.pause().stop().destroy();
		assertNull(shadowOf(game).getNextStartedActivity());
	}

	@Test
	public void dataWarehouseEventsReachTheBackend() throws Exception {
		host.init("player-1");
		// Sent as the event storeOpened, with the JSON's fields, such as tab, at the event's top
		// level.
		host.oneReward.logDW("storeOpened", new JSONObject().put("tab", "store"));
		host.init("nobody"); // unknown to the backend: 404
		List<String> names = new ArrayList<>();
		for (JSONObject event : host.backend.getEvents())
			names.add(event.getString("actionname"));
		// Each init logs libraryInit; a success adds libraryDataLoaded, and the 404 for nobody
		// adds loadError.
		assertEquals(List.of("libraryInit", "libraryDataLoaded", "storeOpened", "libraryInit", "loadError"), names);
		JSONObject init = host.backend.getEvents().get(0);
		assertEquals("1.26.30", init.getJSONObject("library").getString("version"));
		assertEquals("player-1", init.getString("appUserId"));
		assertEquals("store", host.backend.getEvents().get(2).getString("tab"));
		JSONObject loadError = host.backend.getEvents().get(4);
		// loadError records code 1 and the widgetData URL that failed.
		assertEquals(1, loadError.getInt("code"));
		assertTrue(loadError.getString("url").startsWith(host.backend.getUrl() + "/widgetData"));
		// The events go to /instrument with the app key in the query.
		assertEquals("appKey=" + RewardsHost.APP_KEY, host.backend.getRequests("/instrument").get(0).query);
	}

	/** The popup's 30 s timer task, to run it now. */
	private static TimerTask timeoutTaskOf(OneRewardPopup popup) throws Exception {
		// Tries OneRewardPopup$1, $2, … in order. If none is a TimerTask, Class.forName throws
		// ClassNotFoundException and ends the loop.
		for (int i = 1; ; i++) {
			// initialize false loads each class without running its static initializer.
			Class<?> type = Class.forName(OneRewardPopup.class.getName() + "$" + i, false, OneRewardPopup.class.getClassLoader());
			if (TimerTask.class.isAssignableFrom(type)) {
				// Takes the first declared constructor and passes the popup as its only argument.
				Constructor<?> constructor = type.getDeclaredConstructors()[0];
				constructor.setAccessible(true);
				return (TimerTask) constructor.newInstance(popup);
			}
		}
	}
}
