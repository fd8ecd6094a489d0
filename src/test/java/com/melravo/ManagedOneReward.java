/*
 * Drives the rewards SDK as the managed side would. It starts a local rewards backend, initialises
 * OneReward against it, waits for the data and prints the status and exchange-rate figures. It
 * then opens the popup, prints the page its WebView loaded and closes the popup. The backend is
 * stopped in finally on every exit.
 */
package com.melravo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.melvaren.events.Event;
import com.melvaren.one.reward.OneReward;
import com.melvaren.one.reward.events.OneRewardEvent;
import com.melvaren.one.reward.models.IOneRewardResponseModel;
import com.melvaren.one.reward.models.IStatusModel;
import com.melvaren.one.reward.popup.OneRewardPopup;

import org.robolectric.Robolectric;

import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import backend.RewardsBackend;

/**
 * The managed (C#) side's use of the rewards SDK in the start run, called once the launcher
 * activity is created: init against the rewards backend stand-in, wait for the data, print the
 * status and a price's points and credits, then open the popup and print the page it loaded.
 */
public class ManagedOneReward {
	public static void run(Activity activity, PrintStream out) throws Exception {
		RewardsBackend backend = RewardsBackend.start();
		out.println("Rewards backend at " + backend.getUrl());
		try {
			OneReward oneReward = new OneReward();
			CountDownLatch answered = new CountDownLatch(1);
			AtomicReference<Event> answer = new AtomicReference<>();
			// Both RECEIVED and ERROR count the latch down, so either one ends the wait, and the
			// stored event tells which came.
			for (String type : new String[] {OneRewardEvent.RECEIVED, OneRewardEvent.ERROR}) {
				oneReward.addEventListener(type, e -> {
					answer.set(e);
					answered.countDown();
				});
			}
			oneReward.init(backend.getUrl(), "slots-android", "player-1", "session-" + System.currentTimeMillis(), "USD", "android", "en");
			// The answer comes on the request's worker thread; the main looper runs the tasks' ends.
			for (long end = System.currentTimeMillis() + 20_000; !answered.await(20, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < end; )
				shadowOf(Looper.getMainLooper()).idle();
			// A null answer means the loop reached its 20 s limit.
			if (answer.get() == null || !answer.get().getType().equals(OneRewardEvent.RECEIVED)) {
				out.println("OneReward: no data, " + (answer.get() == null ? "timed out" : answer.get().getErrorDescription()));
				return;
			}
			IOneRewardResponseModel data = oneReward.getOneRewardResponseData();
			IStatusModel status = data.getStatus();
			out.println("OneReward " + oneReward.getVersion() + ": status " + status.getStatusId() + " (" + oneReward.getStatusId()
					+ " with boosts), " + status.getStatusPoints() + " status points, " + status.getStatusPointsUntilStatusUp() + " until the next status");
			float price = 4.99f;
			// Converts the price with the SDK's exchange rate and labels it with the currency from
			// the response data.
			out.println("For " + price + " " + data.getExchangeRate().getCurrency() + ": " + oneReward.getExchangeRate().getStatusPointsForAmount(price)
					+ " status points, " + oneReward.getExchangeRate().getRewardCreditsForAmount(price) + " reward credits");

			oneReward.openPopup(activity, null);
			// Robolectric records the started Intent instead of launching it, so the popup is
			// built from that Intent by hand.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			OneRewardPopup popup = Robolectric.buildActivity(OneRewardPopup.class, intent).setup().get();
			out.println("Popup WebView loaded " + shadowOf(webViewIn(popup.getWindow().getDecorView())).getLastLoadedUrl());
			oneReward.closePopup();
		} finally {
			backend.stop();
		}
	}

	/** The WebView in a view tree, or null. */
	public static WebView webViewIn(View view) {
		// Searches depth-first and returns the first WebView in child order, checking the view
		// itself before its children.
		if (view instanceof WebView)
			return (WebView) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}
}
