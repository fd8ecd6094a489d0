/*
 * Drives ad loading and showing for rewarded and interstitial placements, using one worker thread
 * that runs a repeated cycle in runAdUnitsCycle. Each cycle fetches mediation instructions and
 * rebuilds ad units, placements and auctions when they change. It then serves a pending show
 * request, moves ad units between states as their timers run out, starts loads down each waterfall
 * within a concurrency limit, and reports placement availability to the AdsListener on the main
 * thread. Adapter callbacks and auction results are queued onto the same worker and then queue
 * another cycle, so almost all shared state changes on that one thread. start must run first,
 * because it sets the activity and listener that everything later uses.
 */
package com.melravo.sdk.mediation;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.melravo.sdk.common.AppUtils;
import com.melravo.sdk.common.Backoff;
import com.melravo.sdk.common.BuildConfig;
import com.melravo.sdk.common.Diagnostics;
import com.melravo.sdk.common.ErrorReporter;
import com.melravo.sdk.common.HandledExceptionKeys;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.StringGenerator;
import com.melravo.sdk.common.Strings;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class AdUnitsManager {

    /**
     * Having a single thread means cycles, adapter callbacks and auction results run one at a time
     * in queue order, which is why the collections below have no locks.
     */
    private final ScheduledExecutorService worker =
            Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    return new Thread(r, "adUnitsWorker");
                }
            });

    /**
     * Static, so every manager instance shares one failure count. It is bumped each time
     * instructions can't be fetched and reset on the first successful fetch.
     */
    private static Backoff retryBackoff = new Backoff(2, 120);
    
    /**
     * Kept in step with adUnitsByInfo: both are added to and removed from together in
     * updateMediationInstructions. The timer passes in runAdUnitsCycle look up each entry in the
     * map without a null check.
     */
    private final Set<AdUnitInfo> adUnitInfos = new HashSet<>();
    /**
     * Lookups go through AdUnitInfo equality. An info that is equal in new instructions therefore
     * finds the existing AdUnit, with its adapter and state.
     */
    private final Map<AdUnitInfo, AdUnit> adUnitsByInfo = new HashMap<>();
    /**
     * Holds the last AdState announced for each placement, so ON_STATE_CHANGED is only sent on a
     * transition. Keys match by placement name and ad type.
     */
    private final Map<Placement, AdState> adStates = new HashMap<>();
    /**
     * Holds the last load outcome reported for each placement, either LOADED or NO_FILL. A missing
     * entry means nothing has been reported since the placement last became unavailable.
     */
    private final Map<Placement, State> placementStates = new HashMap<>();

    /**
     * Holds only the preload placements from the applied instructions. The quickfill and default
     * placements are looked up here by their fixed names.
     */
    private final Map<String, Placement> placementsByName = new HashMap<>();
    private @NonNull Activity activity;
    private @NonNull AdsListener adsListener;
    /**
     * Replaced on every instruction update. The no-argument instance is used when there are no
     * auction instructions, so the cycle can call getToken, stop and start without a null check.
     */
    private AuctionManager auctionManager;
    /**
     * Holds the last instructions that were applied. Each cycle compares them with equals against
     * a freshly fetched copy to decide whether to rebuild.
     */
    private @Nullable
    MediationInstructions mediationInstructions;
    /**
     * A single slot: a second requestShow before a cycle consumes the first one replaces it.
     */
    private @Nullable
    PendingShow pendingShow;
    /**
     * Set when a show is dispatched and cleared by onClosed or onFailedToShow. While it is set,
     * instruction updates are deferred and new show requests are refused.
     */
    private @Nullable
    ShowingAd showingAd;

    /**
     * Set on the caller's thread, so listener callbacks and cycles stop at once, before the worker
     * clears the state.
     */
    private boolean destroyed;

    private static class PendingShow {
        String placementName;
        AdType adType;

        public PendingShow(String placementName, AdType adType) {
            this.placementName = placementName;
            this.adType = adType;
        }
    }

    /**
     * notifyPlacementEvent handles ON_LOADED, ON_FAILED_TO_LOAD and ON_STATE_CHANGED. The
     * remaining values go through notifyShowEvent, which needs a current showingAd.
     */
    private enum NotificationType {
        ON_LOADED,
        ON_FAILED_TO_LOAD,
        ON_STATE_CHANGED,
        ON_OPENED,
        ON_IMPRESSION,
        ON_CLOSED,
        ON_CLICKED,
        ON_REWARDED_VIDEO_COMPLETE,
        ON_FAILED_TO_SHOW,
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    enum State {
        NOT_LOADED,
        LOADING,
        LOAD_TIMED_OUT,
        NO_FILL,
        LOADED,
        SHOWING,
        CLOSED,
    }

    /**
     * Sorts by unitId so the text does not depend on HashMap order. For example, unit b LOADED and
     * unit a NO_FILL give "AdUnitsManager{a->NO_FILL,b->LOADED}"; the regex removes the trailing
     * comma.
     */
    @Override
    public String toString() {
        StringBuilder summary = new StringBuilder();
        List<AdUnit> units = new LinkedList<>(adUnitsByInfo.values());
        Collections.sort(units, new Comparator<AdUnit>() {
            public int compare(AdUnit o1, AdUnit o2) {
                return o1.getInfo().unitId.compareTo(o2.getInfo().unitId);
            }
        });

        for (AdUnit unit : units) {
            summary.append(unit.info.unitId)
                    .append("->")
                    .append(unit.state.name())
                    .append(",");
        }
        return "AdUnitsManager{" + summary.toString().replaceAll(",$", "") + "}";
    }

    @NonNull
    private AppMediationSettings getSettings() {
        AppMediationSettings mediationSettings;
        if (mediationInstructions == null) {
            Logger.logUnreachable();
            mediationSettings = new AppMediationSettings();
        } else {
            mediationSettings = mediationInstructions.getMediationSettings();
            if (mediationSettings == null) {
                Logger.reportUnexpectedState("empty mediation settings");
                mediationSettings = new AppMediationSettings();
            }
        }
        return mediationSettings;
    }

    /**
     * Reads the freshly fetched instructions, not the applied ones. If the fetch returns null, the
     * chained call throws; the exception is reported and the default of 5 minutes, 300 seconds, is
     * returned.
     */
    private int getNoFillRetrySeconds() {
        int timeout = (int) TimeUnit.MINUTES.toSeconds(5);
        try {
            timeout = getMediationInstructions().getMediationSettings().getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds();
        } catch (Throwable th) {
            ErrorReporter.getInstance().reportException(HandledExceptionKeys.REPORTED_EXCEPTION, "Failed getting mediation instructions for AdUnitsManager init, will use default retry timeout", th);
        }
        return timeout;
    }

    private long now() {
        return System.currentTimeMillis();
    }

    /**
     * The fields are assigned before any cycle is queued, so the first cycle already sees the
     * activity and listener. The periodic schedule and the immediate scheduleWork can both produce
     * early cycles; each cycle recomputes everything from current state.
     */
    void start(@NonNull Activity activity, @NonNull AdsListener adsListener) {
        Logger.logEnter();

        this.activity = activity;
        this.adsListener = adsListener;
        startWorker();
        registerLifecycleCallbacks(activity);
        scheduleWork();
    }

    /**
     * Reads placement state on the caller's thread. It returns true when the quickfill of this
     * type is loaded or any placement of this type has a LOADED unit.
     */
    boolean hasAvailableAd(AdType adType) {
        if (isQuickfillLoaded(adType)) {
            return true;
        }

        for (Placement placement : placementsByName.values()) {
            if (placement.adType == adType && isLoaded(placement)) {
                return true;
            }
        }

        return false;
    }

    /**
     * An unknown name falls back to the default placement of that type through findPlacement. The
     * result is false only when neither that placement nor the quickfill has a loaded unit.
     */
    boolean isPlacementAvailable(String placementName, AdType adType) {
        if (isQuickfillLoaded(adType)) {
            return true;
        }

        Placement placement = findPlacement(placementName, adType);
        if (null == placement) { return false; }
        return isLoaded(placement);
    }

    /**
     * Only records the request. The show itself happens on the worker in the next runAdUnitsCycle,
     * which reports a refusal through notifyFailedToShow.
     */
    void requestShow(String placementName, AdType adType) {
        pendingShow = new PendingShow(placementName, adType);
        scheduleWork();
    }

    boolean isQuickfillLoaded(AdType adType) {
        Placement quickfill = findQuickfillPlacement(adType);
        return quickfill != null && quickfill.hasLoadedAd();
    }
    
    /**
     * Does nothing in release builds. Tasks already queued still run, but runAdUnitsCycle and the
     * listener callbacks return early once destroyed is set.
     */
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    void destroyForTesting() {
        if (!BuildConfig.DEBUG) {
            return;
        }

        destroyed = true;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Logger.logEnter("Destroying old AdUnitsManager for testing");
                adUnitInfos.clear();
                adUnitsByInfo.clear();
                placementStates.clear();
                adStates.clear();
                placementsByName.clear();
                pendingShow = null;
                showingAd = null;
                mediationInstructions = null;
                // Runs inside the worker itself. It cancels the queued and delayed tasks,
                // including the periodic cycle, and later scheduleWork calls are rejected and
                // ignored.
                worker.shutdownNow();
            }
        });
    }
    
    @VisibleForTesting(otherwise = VisibleForTesting.NONE)
    Object[] getDebugState() {
        if (!BuildConfig.DEBUG) {
            return null;
        }

        return new Object[] {
                this,
                adUnitInfos,
                placementsByName,
        };
    }

    /**
     * Only onActivityResumed acts. Any activity of the application coming to the foreground queues
     * a cycle, so timers that ran out in the background are handled promptly. Each call to start
     * registers another callback.
     */
    private void registerLifecycleCallbacks(Activity activity) {
        Application application = activity.getApplication();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {


            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

            }

            public void onActivityStarted(Activity activity) {

            }

            public void onActivityResumed(Activity activity) {
                scheduleWork();
            }

            public void onActivityPaused(Activity activity) {

            }

            public void onActivityStopped(Activity activity) {

            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            public void onActivityDestroyed(Activity activity) {

            }
        });
    }

    private boolean isLoaded(Placement placement) {
        return placement.hasLoadedAd();
    }

    /**
     * True only for AUCTION units with an rpm above zero, where a null rpm counts as zero. After
     * an auction every loser of that type has rpm 0, so this returns false and the loading pass
     * skips them.
     */
    private boolean hasPositiveRpm(AdUnitInfo adUnitInfo) {
        return adUnitInfo.adUnitType  ==AdUnitInfo.AdUnitType. AUCTION
                && (adUnitInfo.rpm == null ? 0d : adUnitInfo.rpm) > 0d;
    }

    /**
     * Called from the auction side; all of its work is moved onto the worker so it does not race
     * the cycle over rpm values and waterfalls.
     */
    private BiddingClient.ResultListener auctionListener = new BiddingClient.ResultListener() {
        @Override
        public void onResult(@NonNull final BiddingClient.Result result) {
            worker.execute(new Runnable() {
                @Override
                public void run() {
                    BiddingClient.Bid winner = result.getWinningBid();
                    Logger.logEnter(result.getAdType() + " WINNER: " + (winner != null ? winner.toString() : "no winner"));

                    // No bidders at all: another auction for the same ad type is scheduled after
                    // the no-fill wait, 300 seconds by default. Processing continues either way.
                    if (result.getBids().isEmpty()) {
                        final int retrySeconds = getNoFillRetrySeconds();
                        Logger.logWarning("No bidders in auction, scheduling a new auction in " + retrySeconds + " seconds.");

                        worker.schedule(new Runnable() {
                            @Override
                            public void run() {
                                auctionManager.startAuction(result.getAdType(), auctionListener);
                            }
                        }, retrySeconds, TimeUnit.SECONDS);
                    }

                    // Every AUCTION unit of this type is zeroed first, so only the winner set
                    // below can pass hasPositiveRpm and be loaded.
                    for (AdUnitInfo adUnitInfo : adUnitInfos) {
                        if (AdUnitInfo.AdUnitType.AUCTION == adUnitInfo.adUnitType
                                && adUnitInfo.adType == result.getAdType()) {
                            adUnitInfo.rpm = 0d;
                        }
                    }

                    if (winner != null) {
                        // This info is the same object the bidder was built from in
                        // updateMediationInstructions, so the price becomes visible to the
                        // waterfall sort and to hasPositiveRpm.
                        AdUnitInfo adUnitInfo = winner.getBidder().getAdUnitInfo();
                        adUnitInfo.rpm = winner.getPrice();
                        Logger.logDebug("Winner is: " + winner.toString());
                    }

                    // Only placements of the winner's ad type are re-sorted, and only their middle
                    // section (see sortBiddersByRpm). With no winner nothing is re-sorted.
                    for (Placement placement : placementsByName.values()) {
                        if (winner != null && winner.getBidder().getAdUnitInfo().adType == placement.getAdType()) {
                            placement.sortWaterfall();
                        }
                    }

                    // Queues a cycle so the winner can start loading without waiting for the
                    // periodic run.
                    scheduleWork();
                }
            });
        }
    };

    /**
     * Works in three phases: diff the ad units, rebuild the placements, then rebuild the auctions.
     * Ad units whose info is equal in both sets keep their adapter and state. Removed units are
     * destroyed, and new ones get an adapter and a listener. newMI is stored only at the end, so
     * getSettings still returns the old settings while the update runs.
     */
    private void updateMediationInstructions(MediationInstructions newMI) {
        if (newMI == null) {
            return;
        }
        Logger.logEnter();

        // 1. update / remove / add old adUnitInfos
        List<AdUnitInfo> old = new ArrayList<>();
        if (mediationInstructions != null) {
            old.addAll(mediationInstructions.getRewarded().getSources().values());
            old.addAll(mediationInstructions.getInterstitial().getSources().values());
        }
        List<AdUnitInfo> fresh = new ArrayList<>(newMI.getRewarded().getSources().values());
        fresh.addAll(newMI.getInterstitial().getSources().values());
        for (AdUnitInfo adUnitInfo : old) {
            if (fresh.contains(adUnitInfo)) { continue; }

            AdUnit adUnit = adUnitsByInfo.get(adUnitInfo);
            if (adUnit == null) {
                Logger.logUnreachable();
                continue;
            }

            AdAdapter adAdapter = adUnit.getAdapter();
            if (adAdapter == null) {
                Logger.logUnreachable();
                continue;
            }

            Logger.logDebug("Removing adUnit: " + adUnit.getInfo());
            // The adapter is destroyed before the unit's references are dropped from both
            // collections.
            adAdapter.destroy();
            adUnitInfos.remove(adUnit.getInfo());
            adUnitsByInfo.remove(adUnit.getInfo());
        }

        for (AdUnitInfo adUnitInfo : fresh) {
            if (old.contains(adUnitInfo)) { continue; }

            // New adapters are created with the new settings, not the ones stored in
            // mediationInstructions.
            AdAdapter adapter = ProviderFactory.createProvider(activity, adUnitInfo, newMI.getMediationSettings());
            AdUnit newAdUnit = new AdUnit(adUnitInfo, adapter, State.NOT_LOADED, now());
            // The listener is bound to this exact AdUnit, so adapter callbacks update its state.
            adapter.setListener(new AdUnitListener(newAdUnit));
            Logger.logDebug("Adding adUnit: " + newAdUnit.getInfo());
            adUnitsByInfo.put(adUnitInfo, newAdUnit);
            adUnitInfos.add(adUnitInfo);
        }

        // 2. update placements
        RuleResolver ruleResolver = new RuleResolver(newMI);
        // Starts with every current name. Each preload placement removes its own name, so what
        // remains is removed after the loop.
        Set<String> dropped = new HashSet<>(placementsByName.keySet());
        for (MIPlacement miPlacement : newMI.getPlacements()) {
            // Only preload placements are built or updated here. Placements that are no longer
            // preload, or absent from the new instructions, are dropped after the loop.
            if (!miPlacement.isPreload) { continue; }
            // Removed before resolving, so if resolving throws, an existing placement survives
            // with its previous waterfall instead of being dropped.
            dropped.remove(miPlacement.placementName);
            RuleResolver.WaterfallResult result;
            try {
                result = ruleResolver.resolve(miPlacement.placementName, RequestParams.buildParams(activity), miPlacement.adType);
            } catch (Throwable throwable) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "resolving waterfall", throwable);
                // A new placement whose waterfall fails to resolve is simply not created this
                // time.
                continue;
            }

            // Sections missing from the result are left out, and the Waterfall constructor then
            // records a size of zero for them.
            Map<WaterfallSection, List<AdUnit>> sections = new HashMap<>(3);
            for (WaterfallSection section : WaterfallSection.values()) {
                List<AdUnitInfo> adInfos = result.waterfall.get(section);
                if (adInfos == null) { continue; }
                List<AdUnit> adUnits = new ArrayList<>(adInfos.size());
                for (AdUnitInfo adInfo : adInfos) {
                    AdUnit adUnit = adUnitsByInfo.get(adInfo);
                    // A waterfall entry with no matching AdUnit is skipped, so the placement loads
                    // from the units it does have.
                    if (adUnit == null) {
                        Logger.logUnreachable();
                        continue;
                    }

                    adUnits.add(adUnit);
                }

                sections.put(section, adUnits);
            }

            Waterfall waterfall = new Waterfall(sections);

            // Updating in place keeps the same Placement object. Its token, its loadRequested flag
            // and its entries in adStates and placementStates therefore carry over, while the
            // waterfall, ruleId, preload flag and policy are replaced.
            Placement placement = placementsByName.get(miPlacement.placementName);
            if (placement == null) {
                Logger.logDebug("Creating new placement: " + miPlacement.placementName);
                Placement newPlacement = new Placement(miPlacement.placementName, miPlacement.adType, waterfall, result.ruleId,
                        miPlacement.loadPolicy, miPlacement.isPreload);
                placementsByName.put(miPlacement.placementName, newPlacement);
            } else {
                Logger.logDebug("Updating placement: " + miPlacement.placementName);
                placement.waterfall = waterfall;
                placement.ruleId = result.ruleId;
                placement.preload = miPlacement.isPreload;
                placement.loadPolicy = miPlacement.loadPolicy;
            }
        }
        placementsByName.keySet().removeAll(dropped);

        // 3. auctions
        Map<AdType, List<BiddingClient.Bidder>> auctionInfos = new HashMap<>(2);
        AuctionInstructions auctionInstructions = newMI.getAuctionInstructions();
        if (auctionInstructions != null) {
            // Only these two ad types are checked for auction sources.
            for (AdType adType : new AdType[]{AdType.INTERSTITIAL, AdType.REWARDED_VIDEO}) {
                List<String> auctionSources = auctionInstructions.getAuctionSources(adType);
                if (auctionSources != null) {
                    // Source names resolve only against the sources of their own ad type. A name
                    // that is missing there is skipped with a debug log.
                    Map<String, AdUnitInfo> sourcesByType = adType == AdType.REWARDED_VIDEO ? newMI.getRewarded().getSources() : newMI.getInterstitial().getSources();
                    List<BiddingClient.Bidder> bidders = new ArrayList<>();
                    for (String sourceName : auctionSources) {
                        AdUnitInfo adUnitInfo = sourcesByType.get(sourceName);
                        if (null == adUnitInfo) {
                            Logger.logDebug("Auction ad unit was not found in sources. Skipping.");
                            continue;
                        }

                        Logger.assertTrueWithMessage(
                                adUnitInfo.adUnitType == AdUnitInfo.AdUnitType.AUCTION,
                                "adUnit appears in auction info, but is not marked as AUCTION type. "
                                        + adUnitInfo);

                        // Phase 1 added every source of newMI to adUnitsByInfo, so an info found
                        // in sourcesByType has an AdUnit here.
                        AdUnit adUnit = adUnitsByInfo.get(adUnitInfo);
                        AdAdapter adapter = adUnit.getAdapter();
                        // Each adapter supplies its own bidder token, which is sent with the bid
                        // request.
                        String token = adapter.getBidderToken();

                        BiddingClient.Bidder bidder = new BiddingClient.Bidder(adUnit.getInfo(), token);
                        bidders.add(bidder);
                    }

                    auctionInfos.put(adType, bidders);
                }
            }

            String auctionServer = newMI.getAuctionUrl();
            // Built with the auction timeout and test mode from the new settings, and replaces the
            // previous manager.
            auctionManager =
                    new AuctionManager(
                            activity,
                            auctionInfos,
                            auctionServer,
                            newMI.getMediationSettings().getAuctionTimeoutMs(),
                            newMI.getMediationSettings().isInTestMode());

            // Results come back through auctionListener, which re-sorts the waterfalls and queues
            // a cycle.
            auctionManager.startAllAuctions(auctionListener);
        } else {
            Logger.logDebug("No auctions found.");
            auctionManager = new AuctionManager();
        }

        mediationInstructions = newMI;
    }

    /**
     * Runs only on the worker. Its passes follow a fixed order: refresh instructions, serve a
     * pending show, then handle no-fill reloads, hung loads, expired ads, new loads and
     * notifications. Later passes see the state changes made by earlier ones in the same run.
     */
    void runAdUnitsCycle() {
        if (BuildConfig.DEBUG && destroyed) {
            return; // for testing
        }

        Diagnostics diag = Diagnostics.getInstance();
        Logger.logEnter();

        MediationInstructions newMI = getMediationInstructions();
        // Without instructions nothing else runs in this cycle, not even a pending show. The retry
        // delay is the backoff delay truncated to whole seconds, so 1500 ms becomes 1.
        if (null == newMI) { // reschedule and retry
            retryBackoff.recordFailure();
            int timeout = (int) (retryBackoff.nextDelayMillis() / 1000L);
            Logger.logWarning("Could not get MI. retrying in " + timeout);
            scheduleRetry(timeout);
            return;
        } else {
            retryBackoff.reset();
        }

        // The update waits while an ad is showing, so the showing unit's adapter is not destroyed
        // under it. The first cycle after showingAd is cleared applies it.
        if (!newMI.equals(mediationInstructions) && showingAd == null) {
            Logger.logDebug("Updating mediation instructions");
            updateMediationInstructions(newMI);
        }

        // Every branch inside this try returns. A cycle that handles a show request therefore
        // skips the timer and load passes; the callbacks that follow the show queue the next
        // cycle.
        if (pendingShow != null) {
            PendingShow req = pendingShow;
            try {
                Placement requestedPlacement = findPlacement(req.placementName, req.adType);
                if (requestedPlacement == null) { return; }

                // Only one ad can show at a time; the caller is told that this request failed.
                if (showingAd != null) {
                    notifyFailedToShow(requestedPlacement, "show called while placement is showing");
                    return;
                }

                // Takes the first loaded unit in waterfall order. If the placement has none, a
                // loaded unit from the quickfill placement of the same type is used, and the show
                // is marked as from quickfill.
                AdUnit adUnit = requestedPlacement.findLoadedAdUnit();
                boolean isQuickfill = false;
                if (adUnit == null) {
                    Placement quickfill = findQuickfillPlacement(req.adType);
                    if (quickfill != null) {
                        adUnit = quickfill.findLoadedAdUnit();
                        isQuickfill = true;
                    }
                }

                if (adUnit == null) {
                    notifyFailedToShow(requestedPlacement, "show called but placement is not loaded");
                    return;
                }

                // Listener callbacks pass the adapter name as their adNetwork.
                showingAd = new ShowingAd(requestedPlacement, adUnit, adUnit.adapter.getName(), isQuickfill, false);

                // SHOWING counts as in flight, so the unit keeps its slot in countInFlight until
                // it closes.
                adUnit.setState(State.SHOWING, null);
                // An auction winner being shown stops auctions for its ad type.
                if (hasPositiveRpm(adUnit.info)) {
                    auctionManager.stop(adUnit.getInfo().adType);
                }

                final AdUnit shownUnit = adUnit;
                // The adapter's show is posted to the main thread after all bookkeeping on the
                // worker is done.
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        shownUnit.getAdapter().showAd(activity);
                    }
                });

                return;
            } finally {
                // The request is consumed exactly once, whatever the outcome, and a newer one made
                // meanwhile is kept. A request that finds no placement is dropped without a
                // callback.
                if (pendingShow == req) { pendingShow = null; }
            }
        }


        // NO_FILL units become eligible again once they have waited the no-fill time. With the
        // 300-second default, a unit at 299 seconds stays NO_FILL and one at 300 seconds becomes
        // NOT_LOADED.
        for (AdUnitInfo adUnitInfo : adUnitInfos) {
            AdUnit adUnit = adUnitsByInfo.get(adUnitInfo);
            if (adUnit.getState() == State.NO_FILL && adUnit.getSecondsInState() >= getNoFillRetrySeconds()) {
                adUnit.setState(State.NOT_LOADED, "reload timeout expired");
            }
        }

        // handle timed out loads
        int retryHangedLoadAfterSeconds = getSettings().getRetryHangedLoadAfterSeconds();
        // A load still running after its network's timeout is marked timed out. A cycle is
        // scheduled for when the retry wait ends, so the next loop can release it.
        for (AdUnitInfo adUnitInfo : adUnitInfos) {
            AdUnit adUnit = adUnitsByInfo.get(adUnitInfo);
            int loadAdTimeoutSeconds = getSettings().getLoadAdTimeoutSecondsByNetwork(adUnit.getInfo().network);
            if (!(adUnit.getState() == State.LOADING && adUnit.getSecondsInState() >= loadAdTimeoutSeconds)) { continue; }

            adUnit.setState(State.LOAD_TIMED_OUT, "load timeout expired");
            scheduleRetry(retryHangedLoadAfterSeconds);
        }

        // setState restarts the clock, so a unit timed out just above is at 0 seconds here. It is
        // released only on a later cycle, unless the retry wait is 0.
        for (AdUnitInfo adUnitInfo : adUnitInfos) {
            AdUnit adUnit = adUnitsByInfo.get(adUnitInfo);
            if (!(adUnit.getState() == State.LOAD_TIMED_OUT && adUnit.getSecondsInState() >= retryHangedLoadAfterSeconds)) { continue; }

            adUnit.setState(State.NOT_LOADED, "timed_out for too long");
        }

        // handle expired ads
        for (AdUnitInfo adUnitInfo : adUnitInfos) {
            AdUnit adUnit = adUnitsByInfo.get(adUnitInfo);
            // A value of -1 means the ad never expires. Values are in milliseconds, and anything
            // below 1000 truncates to 0 seconds and is also skipped; for example, 3,600,000 ms
            // gives 3600 seconds.
            long expirationTimeMillis = getSettings().getAdExpirationTimeByNetwork(adUnit.getInfo().network);
            if (expirationTimeMillis == -1) { continue; }
            int expirationTimeSeconds = (int) (expirationTimeMillis / 1000L);
            if (expirationTimeSeconds <= 0) { continue; }

            if (!(adUnit.getState() == State.LOADED && adUnit.getSecondsInState() >= expirationTimeSeconds)) { continue; }
            adUnit.setState(State.NOT_LOADED, "ad expired");
            // When a loaded auction ad expires, a new auction is started for its type instead of
            // reloading the old winner.
            if (hasPositiveRpm(adUnitInfo)) {
                auctionManager.start(adUnit.info.adType);
            }
        }

        // handle waiting
        for(Placement placement: placementsByName.values()) {
            // Non-preload placements never load here. A placement where every unit is NO_FILL or
            // LOAD_TIMED_OUT, or whose waterfall is empty, is also skipped.
            if(!placement.preload) {continue;}
            if (placement.allNoFillOrTimedOut()) {continue;}

            // LoadPolicy ONE allows one unit in flight and any other policy allows two. For
            // example, with limit 2, one LOADED unit and one LOADING unit stop the walk.
            int concurrentLimit = placement.loadPolicy == LoadPolicy.ONE ? 1 : 2;

            // Walks the waterfall from the top, so higher units claim the slots first.
            for (final AdUnit adUnit : placement.waterfall) {
                if (adUnit.state == State.NO_FILL) { continue; }

                // Recounted on each step, so units set to LOADING earlier in this loop count
                // against the limit.
                if (placement.countInFlight() >= concurrentLimit) { break; }

                // Only one UNITY unit per placement may be loading or loaded. A UNITY unit is
                // skipped while one is, and the units below it still load.
                if (adUnit.info.network == AdNetworkType.UNITY && placement.hasUnityInFlight()) {

                    continue;
                }

                // Only NOT_LOADED or CLOSED units start a load, and an auction unit only after
                // winning its auction. LOADING, LOADED, SHOWING and LOAD_TIMED_OUT units are
                // passed over.
                if ((adUnit.state == State.NOT_LOADED || adUnit.state == State.CLOSED) &&
                        (adUnit.info.adUnitType != AdUnitInfo.AdUnitType.AUCTION || hasPositiveRpm(adUnit.info))) {

                    // The token is regenerated on the first load of a round. Events and listener
                    // callbacks for the rest of that round carry it, until a load outcome is
                    // reported and loadRequested is cleared.
                    if(!placement.loadRequested) {
                        placement.regenerateToken();
                        // send event once per multiple load calls
                        sendEvent("LC", placement);
                        placement.loadRequested = true;
                    }

                    // Set before the load is dispatched, so the count on the next step includes
                    // this unit.
                    adUnit.setState(State.LOADING, " was: " + adUnit.state);
                    int loadTimeout = getSettings().getLoadAdTimeoutSecondsByNetwork(adUnit.getInfo().network);
                    // A cycle is scheduled at the load timeout, so a load that never answers is
                    // caught by the hung-load pass.
                    scheduleRetry(loadTimeout);
                    // Both values are captured on the worker. Only auction winners receive the
                    // auction token; every other unit loads with null.
                    final boolean bidding = hasPositiveRpm(adUnit.info);
                    final String token = auctionManager.getToken(adUnit.info.adType);
                    AppUtils.runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            adUnit.getAdapter().load(activity, bidding ? token : null);
                        }
                    });
                }
            }
        }

        // notify placement state on placement state change
        for(Placement placement: placementsByName.values()) {
            // Each branch fires only on a change of outcome and clears loadRequested, so the next
            // load round gets a fresh token.
            if (placement.hasLoadedAd() && placementStates.get(placement) != State.LOADED) {
                notifyPlacementEvent(NotificationType.ON_LOADED, placement, null);
                placementStates.put(placement, State.LOADED);
                placement.loadRequested = false;
            }
            else if (placement.allNoFillOrTimedOut() && placementStates.get(placement) != State.NO_FILL) {
                notifyPlacementEvent(NotificationType.ON_FAILED_TO_LOAD, placement, AdError.NO_FILL);
                placementStates.put(placement, State.NO_FILL);
                placement.loadRequested = false;
            }

            // A loaded quickfill placement of the same type counts as availability for every
            // placement of that type. AVAILABLE is announced only on the transition, and a
            // placement with neither its own nor a quickfill ad goes back to UNAVAILABLE.
            if ((!isQuickfillLoaded(placement.getAdType()) && !placement.hasLoadedAd())
                    || adStates.get(placement) == AdState.AVAILABLE) {
                // Cases traced: no ad and not AVAILABLE skips silently; an ad and already
                // AVAILABLE skips; no ad but AVAILABLE announces UNAVAILABLE. Removing the
                // placementStates entry lets the next load be reported again.
                if (!isQuickfillLoaded(placement.getAdType()) && !placement.hasLoadedAd() && adStates.get(placement) == AdState.AVAILABLE) {
                    adStates.put(placement, AdState.UNAVAILABLE);
                    notifyPlacementEvent(NotificationType.ON_STATE_CHANGED, placement, AdState.UNAVAILABLE);
                    placementStates.remove(placement);
                }
                continue;
            }

            // Reached only when an ad is available, either the placement's own or the quickfill,
            // and AVAILABLE has not yet been announced. A placement covered only by quickfill also
            // gets ON_LOADED here.
            if (placementStates.get(placement) != State.LOADED) {
                notifyPlacementEvent(NotificationType.ON_LOADED, placement, null);
                placementStates.put(placement, State.LOADED);
                placement.loadRequested = false;
            }
            adStates.put(placement, AdState.AVAILABLE);
            notifyPlacementEvent(NotificationType.ON_STATE_CHANGED, placement, AdState.AVAILABLE);
        }

        Logger.logExit(this.toString() + " " + diag.snapshot().toString());
    }

    /**
     * Returns null both when the manager has no instructions and when fetching throws. Callers
     * treat null as "retry later".
     */
    @Nullable
    private MediationInstructions getMediationInstructions() {
        MediationInstructions newMI = null;
        try {
            newMI = MediationInstructionsManager.getInstance().getInstructions();
        } catch (Throwable th) {
            Logger.logError("Failed getting MI");
        }
        return newMI;
    }

    /**
     * Only ON_STATE_CHANGED reaches the listener; the other two only send events. param must be an
     * AdError for ON_FAILED_TO_LOAD and an AdState for ON_STATE_CHANGED, or the casts throw.
     */
    private void notifyPlacementEvent(NotificationType event, @NonNull Placement placement, Object param) {
        final String placementName = placement.placementName;
        final AdType adType = placement.adType;
        Logger.logDebug("notifying: " + placementName + " " + event.name() + " " + (param != null ? param.toString() : ""));
        switch (event) {
            case ON_LOADED:
                sendEvent("OL", placement);
                break;
            case ON_FAILED_TO_LOAD:
                sendEvent("OF", placement, "re", ((AdError) param).name());
                break;
            case ON_STATE_CHANGED:
                final AdState state = (AdState) param;
                sendEvent("OSC", placement, "re", state.getShortId());
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // placement.token is read when this runs on the main thread, not when the
                        // event was queued.
                        adsListener.onStateChanged(placementName, adType, state, placement.token);
                    }
                });
                break;
            default:
                Logger.reportUnexpectedState("wrong event sent to notifyEvent: " + event.name());
        }
    }

    /**
     * Used for requests refused before any adapter is involved. The listener always receives
     * "UNKNOWN" and INVALID_REQUEST, and the error text goes only into the event.
     */
    private void notifyFailedToShow(final Placement placement, String error) {
        Logger.logDebug("notifying: " + placement.getPlacementName() + " " + placement.getAdType().name() + " " + error);
        sendEvent("OFS", placement, "re", error);
        AppUtils.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                adsListener.onFailedToShow(placement.placementName, placement.adType, "UNKNOWN", placement.token, AdError.INVALID_REQUEST);
            }
        });
    }

    /**
     * Every value the listener needs is copied out of showingAd on the worker before posting.
     * onClosed and onFailedToShow clear showingAd right after calling this, so the posted
     * runnables must not read it.
     */
    private void notifyShowEvent(NotificationType event, Object param1, Object param2) {
        if (showingAd == null) {
            Logger.reportUnexpectedState("showingAd is null, but we got showing event: " + event);
            return;
        }

        final String placementName = showingAd.placement.placementName;
        final String adapterName = showingAd.adapterName;
        final AdUnit adUnit = showingAd.adUnit;
        final AdType adType = showingAd.placement.adType;
        final String token = showingAd.placement.token;

        Logger.logDebug("notifying: " + placementName + " "
                + event.name() + " "
                + (param1 != null ? param1.toString() : "") + " "
                + (param2 != null ? param2.toString() : ""));

        switch (event) {
            case ON_OPENED:
                sendEvent("OO", showingAd.placement);
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onOpened(placementName, adType, adapterName, token);
                    }
                });
                break;
            case ON_IMPRESSION:
                // The impression event carries the network's short id and a quickfill marker; the
                // listener gets the adapter name.
                String network = adUnit.getInfo().network.getShortId();
                final String nw = adUnit.getAdapter().getName();
                sendEvent("OI", showingAd.placement
                        , "an", network
                        , "re", showingAd.fromQuickfill ? "QF" : "");
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onImpression(placementName, adType, nw, token);
                    }
                });
                break;
            case ON_CLOSED:
                // The reward flag comes from showingAd, set by onRewardedVideoCompleted; param1 is
                // only logged.
                final boolean rewarded = showingAd.rewardCompleted;
                sendEvent("OC", showingAd.placement);
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onClosed(placementName, adType, adapterName, token, rewarded);
                    }
                });
                break;
            case ON_CLICKED:
                sendEvent("OIC", showingAd.placement);
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onClicked(placementName, adType, adapterName, token);
                    }
                });
                break;
            case ON_REWARDED_VIDEO_COMPLETE:
                sendEvent("ORC", showingAd.placement);
                // The server-side reward notification is sent only when the applied instructions
                // enable it, and it always carries Reward.EMPTY_REWARD.
                if (null != mediationInstructions && mediationInstructions.isRewardServerCallbackEnabled()) {
                    RewardNotifier.execute(
                            new RewardNotifier.RewardNotification(
                                    activity,
                                    Reward.EMPTY_REWARD,
                                    adUnit.info.network, placementName));
                }

                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onRewardedVideoCompleted(placementName, adapterName, token);
                    }
                });
                break;
            case ON_FAILED_TO_SHOW:
                // For this event param1 must be the AdError and param2 the error text used in the
                // event.
                final AdError error = (AdError) param1;
                String showErrorString = (String) param2;
                sendEvent("OFS", showingAd.placement, "re", showErrorString);
                AppUtils.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        adsListener.onFailedToShow(placementName, adType, adapterName, token, error);
                    }
                });
                break;
        }
    }

    /**
     * The interval is computed on a short-lived thread rather than the caller's. The first run is
     * immediate, and later runs come every no-fill interval, 300 seconds by default, counted from
     * the end of the previous run.
     */
    private void startWorker() {
        new Thread() {
            @Override
            public void run() {
                int timeout = getNoFillRetrySeconds();
                worker.scheduleWithFixedDelay(adUnitsRunner, 0, timeout, TimeUnit.SECONDS);
            }
        }.start();
    }

    private void scheduleWork() {
        try {
            worker.execute(adUnitsRunner);
        } catch(RejectedExecutionException ree) {
            // the worker may already be shut down by destroyForTesting; ignore
        }
    }

    /**
     * A one-shot extra cycle. Each cycle works from current timestamps, so a cycle that runs early
     * only repeats checks that are not yet due.
     */
    private void scheduleRetry(int seconds) {
        worker.schedule(adUnitsRunner, seconds, TimeUnit.SECONDS);
    }

    /**
     * Everything is caught because a ScheduledExecutorService stops all later runs of a periodic
     * task once one run throws.
     */
    public Runnable adUnitsRunner = new Runnable() {
        @Override
        public void run() {
            try {
                runAdUnitsCycle();
            } catch (Throwable t) {
                ErrorReporter.getInstance().reportException(HandledExceptionKeys.UNEXPECTED_EXCEPTION, "handleAdUnitsRunner", t);
            }
        }
    };

    /**
     * Every event gets the same six key/value pairs describing the placement, followed by the
     * caller's extra pairs. For example, sendEvent("OF", p, "re", "NO_FILL") produces 12 base
     * entries plus 2, 14 in all.
     */
    private void sendEvent(String eventName, Placement placement, String... params) {
        if (placement == null) {
            Logger.reportUnexpectedState("null placement in sendEvent");
            return;
        }
        List<Serializable> allParams = new ArrayList<>(5);
        allParams.addAll(Arrays.asList(new Serializable[]{
                "c", EventsSender.EventContext.PLACEMENT.getShortId(),
                "pn", placement.getPlacementName(),
                "ptid", placement.getToken(),
                "at", placement.getAdType().getShortId(),
                "ri", placement.getRuleId(),
                "ip", placement.preload}));
        allParams.addAll(Arrays.asList(params));
        EventsSender.Event ev = new EventsSender.Event(eventName, allParams.toArray(new Object[0]));
        EventsSenderHolder.getSender().sendEvent(ev);
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static class Placement {
        private Waterfall waterfall;
        private String ruleId;
        private final String placementName;
        private final AdType adType;
        private LoadPolicy loadPolicy;
        private boolean preload;
        /**
         * Empty until the first load round of this placement regenerates it.
         */
        private String token;
        /**
         * Set when a load round begins and cleared when the placement reports loaded or no-fill.
         */
        private boolean loadRequested;

        public Placement(String placementName, AdType adType, Waterfall waterfall, String ruleId, LoadPolicy loadPolicy, boolean preload) {
            this.placementName = placementName;
            this.adType = adType;
            this.waterfall = waterfall;
            this.ruleId = ruleId;
            this.loadPolicy = loadPolicy;
            this.preload = preload;
            this.token = "";
            this.loadRequested = false;
        }

        public String getToken() {
            return token;
        }

        /**
         * Counts LOADED and LOADING only; a UNITY unit that is SHOWING does not block another
         * UNITY load.
         */
        boolean hasUnityInFlight() {
            for (AdUnit adUnit : waterfall) {
                if (adUnit.info.network == AdNetworkType.UNITY
                        && (adUnit.getState() == State.LOADED || adUnit.getState() == State.LOADING)) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public int hashCode() {
            int result = placementName.hashCode();
            result = 31 * result + adType.hashCode();
            return result;
        }

        /**
         * Also true for an empty waterfall, which makes the loading pass skip such a placement.
         */
        boolean allNoFillOrTimedOut() {
            for (AdUnit adUnit : waterfall) {
                State state = adUnit.getState();
                if (state != State.NO_FILL && state != State.LOAD_TIMED_OUT) {
                    return false;
                }
            }
            return true;
        }

        boolean hasLoadedAd() {
            for (AdUnit adUnit : waterfall) {
                if (adUnit.getState() == State.LOADED) {
                    return true;
                }
            }
            return false;
        }

        public void regenerateToken() {
            // A new 12-character alphanumeric token.
            this.token = StringGenerator.generate(StringGenerator.AlphaBet.ALPHANUMERIC, 12);
        }

        void sortWaterfall() {
            waterfall.sortBiddersByRpm();
        }

        @Override
        public String toString() {
            return "Placement{"
                    + "placementName='" + placementName + '\''
                    + '}';
        }

        public LoadPolicy getLoadPolicy() {
            return loadPolicy;
        }


        /**
         * LOADED and SHOWING units hold a slot as well as LOADING ones, so a loaded ad keeps lower
         * units from loading.
         */
        int countInFlight() {
            int count = 0;
            for (AdUnit adUnit : waterfall) {
                if (adUnit.getState() == State.LOADING
                        || adUnit.getState() == State.SHOWING
                        || adUnit.getState() == State.LOADED) {
                    count++;
                }
            }
            return count;
        }

        public String getPlacementName() {
            return placementName;
        }

        public String getRuleId() {
            return ruleId;
        }

        @Nullable
        AdUnit findLoadedAdUnit() {
            for (AdUnit adUnit : waterfall) {
                if (adUnit.getState() == State.LOADED) { return adUnit; }
            }

            return null;
        }

        public AdType getAdType() {
            return adType;
        }

        public boolean equals(Object o) {
            if(this == o) { return true; }
            // Requires the exact class; subclasses never compare equal.
            if(null == o || Placement.class != o.getClass()) { return false; }

            Placement placement = (Placement) o;

            return placementName.equals(placement.placementName) && adType == placement.adType;
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static class Waterfall implements Iterable<AdUnit> {
        private final int[] sectionCounts = new int[3];
        private final List<AdUnit> adUnits = new ArrayList<>();

        public Waterfall(Map<WaterfallSection, List<AdUnit>> adsBySection) {
            WaterfallSection[] sections = WaterfallSection.values();
            for (int i = 0, sectionsLength = sections.length; i < sectionsLength; i++) {
                WaterfallSection section = sections[i];
                List<AdUnit> unitsInSection = adsBySection.get(section);
                if (null != unitsInSection) {
                    sectionCounts[i] = unitsInSection.size();
                    adUnits.addAll(unitsInSection);
                }
            }
        }

        @NonNull
        @Override
        public Iterator<AdUnit> iterator() {
            return adUnits.iterator();
        }

        public void sortBiddersByRpm() {
            // Sorts only the second section, in place, through the subList view. With counts {2,
            // 3, 1}, indices 2 to 4 are sorted by rpm, highest first, with null as 0. The sort is
            // stable, so ties keep their order.
            final int start = sectionCounts[0];
            final int end = sectionCounts[1] + start;
            List<AdUnit> subAdUnits = adUnits.subList(start, end);
            Collections.sort(subAdUnits, new Comparator<AdUnit>() {
                @Override
                public int compare(AdUnit au1, AdUnit au2) {
                    double rpm1 = au1.info.rpm == null ? 0 : au1.info.rpm;
                    double rpm2 = au2.info.rpm == null ? 0 : au2.info.rpm;
                    return Double.compare(rpm2, rpm1);
                }
            });
        }
    }

    @VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
    static class AdUnit {
        private final AdUnitInfo info;
        private final AdAdapter adapter;
        private State state;
        /**
         * Wall-clock milliseconds of the last setState call.
         */
        private long stateChangedAt;

        public AdUnit(AdUnitInfo info, AdAdapter adapter, State state, long stateChangedAt) {
            this.info = info;
            this.adapter = adapter;
            this.state = state;
            this.stateChangedAt = stateChangedAt;
        }

        /**
         * Truncates to whole seconds, so 2999 ms reads as 2.
         */
        public int getSecondsInState() {
            return (int) ((System.currentTimeMillis() - stateChangedAt) / 1000L);
        }

        @Override
        public String toString() {
            return "AdUnit{"
                    + "info=" + info
                    + ", state=" + state
                    + '}';
        }

        public AdAdapter getAdapter() {
            return adapter;
        }

        public AdUnitInfo getInfo() {
            return info;
        }

        public State getState() {
            return state;
        }

        /**
         * Always restarts the clock, even when the state does not change; SHOWING set by the cycle
         * and again by onOpened restarts it. The state debugger records only real changes.
         */
        public void setState(State newState, @Nullable String cause) {
            if (Pam.adsStateDebugger != null
                    && newState != state)
            {
                Pam.adsStateDebugger.recordState(info.unitId, newState.name());
            }

            String causeStr = Strings.nullToEmpty(cause);
            if (!causeStr.isEmpty()) {
                causeStr = "reason: " + causeStr;
            }
            Logger.logDebug("changing: " + info.unitId + ": " + state + "=>" + newState + " " + causeStr);
            state = newState;
            stateChangedAt = System.currentTimeMillis();
        }
    }

    /**
     * Callbacks can arrive on any thread. Each one moves its work onto the worker and then queues
     * a cycle; both run on the single worker in order, so the cycle sees the change.
     */
    private class AdUnitListener implements AdListener {

        private final AdUnit adUnit;

        public AdUnitListener(AdUnit adUnit) {
            this.adUnit = adUnit;
        }

        @Override
        public void onOpened() {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // The listener is notified before the unit is set to SHOWING. The state was
                    // already SHOWING since the show was dispatched.
                    notifyShowEvent(NotificationType.ON_OPENED, null, null);
                    adUnit.setState(State.SHOWING, "provider onOpened callback");
                }
            });
            scheduleWork();
        }

        @Override
        public void onImpression() {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.assertTrue(adUnit.getState() == State.SHOWING);
                    notifyShowEvent(NotificationType.ON_IMPRESSION, null, null);
                }
            });
            scheduleWork();
        }

        @Override
        public void onNoLongerAvailable() {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // Back to NOT_LOADED, so the loading pass reloads the unit when it has a free
                    // slot.
                    adUnit.setState(State.NOT_LOADED, "provider callback");
                }
            });
            scheduleWork();
        }

        @Override
        public void onRewardedVideoCompleted(Reward reward) {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.assertTrue(adUnit.getState() == State.SHOWING);
                    // Stored so the later close passes the reward flag to the listener.
                    showingAd.rewardCompleted = true;
                    notifyShowEvent(NotificationType.ON_REWARDED_VIDEO_COMPLETE, null, null);
                }
            });
            scheduleWork();
        }

        @Override
        public void onClicked() {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.assertTrue(adUnit.getState() == State.SHOWING);
                    notifyShowEvent(NotificationType.ON_CLICKED, null, null);
                }
            });
            scheduleWork();
        }

        @Override
        public void onClosed() {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.assertTrue(adUnit.getState() == State.SHOWING);
                    Logger.assertTrue(showingAd != null);
                    notifyShowEvent(NotificationType.ON_CLOSED,
                            showingAd != null ? showingAd.rewardCompleted : true,
                            null);
                    adUnit.setState(State.CLOSED, "provider callback");
                    // Clearing showingAd allows new shows and lets a deferred instruction update
                    // go through on the next cycle.
                    showingAd = null;
                }
            });
            scheduleWork();
        }

        @Override
        public void onFailedToLoad(AdError error) {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    // A failure that arrives after the timeout still ends in NO_FILL.
                    if (adUnit.getState() == State.LOAD_TIMED_OUT) {
                        Logger.logDebug("Failed to load after timeout: " + adUnit);
                    }

                    adUnit.setState(State.NO_FILL, "provider callback");

                    // The wait comes from the applied settings, while the NO_FILL release pass
                    // uses getNoFillRetrySeconds, which reads freshly fetched instructions.
                    int timeout = getSettings().getMinimumTimeToWaitBeforeTryingToReloadANoFillAdSeconds();
                    scheduleRetry(timeout);
                }
            });
            scheduleWork();
        }

        @Override
        public void onLoaded(String name) {
            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    if (adUnit.getState() == State.LOAD_TIMED_OUT) {
                        Logger.logDebug("Loaded after timeout: " + adUnit);
                    }
                    // A load that finishes after its timeout is still accepted as LOADED.
                    adUnit.setState(State.LOADED, "provider callback");
                    long expirationMillis = getSettings().getAdExpirationTimeByNetwork(adUnit.getInfo().network);
                    if (expirationMillis != -1) {
                        // The cast applies before the division, so 3,600,000 ms schedules a cycle
                        // in 3600 seconds, when the expired-ad pass can release the unit.
                        scheduleRetry((int) expirationMillis / 1000);
                    }
                }
            });
            scheduleWork();
        }

        @Override
        public void onFailedToShow(AdError error) {

            if (BuildConfig.DEBUG && destroyed) {
                return;
            }

            worker.execute(new Runnable() {
                @Override
                public void run() {
                    Logger.assertTrue(adUnit.getState() == State.SHOWING);
                    // The error goes in param1 and empty text in param2, so the show-failure event
                    // carries no text.
                    notifyShowEvent(NotificationType.ON_FAILED_TO_SHOW, error, "");
                    adUnit.setState(State.CLOSED, "provider callback");
                    showingAd = null;
                }
            });
            scheduleWork();
        }
    }

    /**
     * The fields are fixed when the show starts, except rewardCompleted, which the reward callback
     * sets.
     */
    private static class ShowingAd {
        final Placement placement;
        final AdUnit adUnit;
        final String adapterName;
        final boolean fromQuickfill;
        boolean rewardCompleted;

        public ShowingAd(Placement placement, AdUnit adUnit, String adapterName, boolean fromQuickfill, boolean rewardCompleted) {
            this.placement = placement;
            this.adUnit = adUnit;
            this.adapterName = adapterName;
            this.fromQuickfill = fromQuickfill;
            this.rewardCompleted = rewardCompleted;
        }
    }

    @Nullable
    private Placement findQuickfillPlacement(AdType adType) {
        return placementsByName.get(adType == AdType.REWARDED_VIDEO ? "Quickfill Rewarded" : "Quickfill Interstitial");
    }

    /**
     * An unknown name falls back to the default placement of the type. Null means neither exists,
     * and callers must handle that.
     */
    private Placement findPlacement(String placementName, AdType adType) {
        Placement placement = placementsByName.get(placementName);
        if (placement == null) {
            Logger.logWarning("Using placement that is not defined in the UI, using Default");
            placement = placementsByName.get(adType == AdType.REWARDED_VIDEO ? "Default Rewarded" : "Default Interstitial");
            if (placement == null) {
                Logger.reportUnexpectedState("Could not find default placement for type: " + adType);
            }
        }
        return placement;
    }
}
