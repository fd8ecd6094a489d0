/*
 * Gives each OneRewardTest a new backend and OneReward. It records, in order, every event of the
 * six types it listens to, and last searches these from the newest.
 */
package com.melvaren.one.reward;

import com.melvaren.events.Event;
import com.melvaren.one.reward.events.OneRewardEvent;
import com.melvaren.one.reward.events.OneRewardPopupEvent;
import com.melvaren.one.reward.events.TotalRewardsEvent;
import com.melvaren.utils.DataWarehouse;

import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.List;

import backend.RewardsBackend;

/**
 * A host app of OneReward in tests: the rewards backend stand-in, one OneReward with a listener
 * on every event type, and requests run on the calling thread so events arrive before a call
 * returns.
 */
class RewardsHost {
	static final String APP_KEY = "slots-android";

	final RewardsBackend backend;
	final OneReward oneReward = new OneReward();
	final List<Event> events = new ArrayList<>();

	@SuppressWarnings("deprecation")
	RewardsHost() throws Exception {
		// The override is static: AsyncTasks run on the calling thread, here and in later tests.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// DataWarehouse keeps its settings in static fields, so each host clears what an earlier
		// test set.
		DataWarehouse.URL = "";
		DataWarehouse.appKey = DataWarehouse.appUserId = DataWarehouse.sessionId = null;
		backend = RewardsBackend.start();
		for (String type : new String[] {OneRewardEvent.RECEIVED, OneRewardEvent.ERROR, OneRewardEvent.STATUS_CHANGE,
				TotalRewardsEvent.RECEIVED, TotalRewardsEvent.ERROR, OneRewardPopupEvent.DATA_RECEIVED})
			oneReward.addEventListener(type, events::add);
	}

	void init(String userId) {
		oneReward.init(backend.getUrl(), APP_KEY, userId, "session-1", "USD", "android", "en");
	}

	/** The last event of this type, null if none came. */
	Event last(String type) {
		for (int i = events.size() - 1; i >= 0; i--)
			if (events.get(i).getType().equals(type))
				return events.get(i);
		return null;
	}

	int widgetDataRequests() {
		return backend.getRequests("/widgetData").size();
	}
}
