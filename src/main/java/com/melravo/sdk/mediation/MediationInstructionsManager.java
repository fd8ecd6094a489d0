/*
 * Holds one process-wide instance that fetches the mediation instruction JSON through an
 * InstructionsFetcher, parses it with Gson, and remembers the last body together with its parsed
 * result. init must run first: it stores the application context and starts a thread that builds
 * the fetcher and, once the advertising id arrives, opens a latch that getInstructions waits on
 * before any fetch. If a fetched body equals the last one, the cached object is returned without
 * parsing again. A new body first updates the stored country and region from the response headers
 * and is then parsed. A non-null static override makes getInstructions return it directly and
 * makes init and clearCache do nothing.
 */
package com.melravo.sdk.mediation;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.common.AdvertisingIdHelper;
import com.melravo.sdk.common.Environment;
import com.melravo.sdk.common.FileUtils;
import com.melravo.sdk.common.Logger;
import com.melravo.sdk.common.ThreadUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Manager for interfacing with Mediation Instructions, manages fetching and caching of instructions
 */

public class MediationInstructionsManager {
    /**
     * Created eagerly, so getInstance never returns null and needs no locking.
     */
    private static MediationInstructionsManager instance = new MediationInstructionsManager();

    /**
     * Assigned only on init's background thread and null until then, so clearCache called earlier
     * does nothing.
     */
    private InstructionsFetcher instructionsFetcher;
    /**
     * Paired with lastJson: lastJson is the body that was parsed into lastInstructions, and both
     * are cleared together on clearCache or on a parse failure.
     */
    private MediationInstructions lastInstructions;
    private String lastJson;
    private UserPrefs userPrefs;
    private Context appContext;
    private MediationInstructionsManager() {
    }

    public static MediationInstructionsManager getInstance() {
        return instance;
    }

    /**
     * When non-null, this bypasses the fetcher entirely: getInstructions returns it, and init and
     * clearCache return without doing anything.
     */
    private static MediationInstructions sharedInstructions = null;

    /**
     * Clears the fetcher's cache and forgets the last body and result, so the next getInstructions
     * parses whatever the fetch returns even if it is unchanged.
     */
    public void clearCache() {
        if (sharedInstructions == null) {
            if (instructionsFetcher != null) {
                instructionsFetcher.clearCache();
                lastJson = null;
                lastInstructions = null;
            }
        }
    }

    /**
     * Static and counted down once, never reset, so every await after the advertising id has
     * arrived returns at once.
     */
    private static CountDownLatch readyLatch = new CountDownLatch(1);

    /**
     * Will block until it can return something.
     */
    @WorkerThread
    public synchronized MediationInstructions getInstructions() throws IOException, MediationParseException {
        // The method is synchronized, so concurrent callers queue here and fetch and parse one at
        // a time.
        if (sharedInstructions != null) {
            return sharedInstructions;
        }
        try {
            // Waits for init's thread to create instructionsFetcher and fetch the advertising id. An
            // interrupt is rethrown as IOException.
            readyLatch.await();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
        // In debug setups the fetcher's cache is cleared before every fetch, not just once.
        if (Environment.isDebugEnvironment() || Pam.isDebugReloadMediationInstructions()) {
            Logger.logDebug("DebugSettings: Clearing cache so we get fresh MI.");
            instructionsFetcher.clearCache();
        }

        InstructionsFetcher.FetchResponse response = instructionsFetcher.fetch(appContext);
        // On the first call lastJson is null, so equals is false and the body is parsed; an
        // identical later body skips both parsing and the header update.
        if (response.getBody().equals(lastJson)) {
            return lastInstructions;
        }

        // Stored before parsing so the headers are applied, and reset to null again below if
        // parsing fails.
        lastJson = response.getBody();
        updateUserLocationFromResponse(response);

        String json = lastJson;
        // A new Gson with the AdUnitInfo adapter is built for each new body; unchanged bodies
        // never reach this line.
        Gson gson = new GsonBuilder().registerTypeAdapter(AdUnitInfo.class, new AdUnitInfoDeserializer()).create();
        MediationInstructions instructions;
        try {
            instructions = gson.fromJson(json, MediationInstructions.class);
            // The result carries the hash of the exact JSON text it came from.
            instructions.setHashCode(json.hashCode());
        } catch (Throwable throwable) {
            // Only malformed JSON also clears the fetcher's cache, through clearCache; any other
            // failure keeps it, and the exception records which case happened.
            boolean clearCache = throwable instanceof JsonSyntaxException;
            if (clearCache) {
                MediationInstructionsManager.this.clearCache();
            }
            // Clearing both means a retry with the same body is parsed again instead of returning
            // a stale or null result.
            lastInstructions = null;
            lastJson = null;
            throw new MediationParseException("Failed deserializing mediation instructions. ", json, throwable, clearCache);
        }
        // The test-mode flag switches on trace and debug logging process-wide; nothing here
        // switches them off again.
        if (instructions.getMediationSettings().isInTestMode()) {
            Logger.logInfo("*** Enabling PAM log for current device marked for testing.");
            Logger.setTraceEnabled(true);
            Logger.setDebugEnabled(true);
        }
        lastInstructions = instructions;
        return lastInstructions;
    }

    /**
     * Returns without storing a context or starting the thread when the override is set, so
     * getInstructions must then take the override path.
     */
    public void init(final Context context) {
        if (sharedInstructions != null) {
            return;
        }
        // The application context, not the passed one, is what the long-lived singleton keeps for
        // later fetches.
        appContext = context.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThreadUtil.sleep(100);
                // Instruction files are stored in a pam/mediation_instructions folder under the
                // app cache directory.
                String dir = FileUtils.joinPath(context.getCacheDir().getAbsolutePath(), "/pam/mediation_instructions/");
                //initialize internal data
                int readBufferSize = 1024;
                instructionsFetcher = new InstructionsFetcher(dir, readBufferSize);
                //once initialized, release the latch when the advertising id has been fetched
                AdvertisingIdHelper.fetchAdvertisingIdAsync(new AdvertisingIdHelper.AdvertisingIdListener() {
                    @Override
                    public void onAdvertisingId(@NonNull String id) {
                        // This is the only place the latch opens; if the callback never fires,
                        // getInstructions waits indefinitely.
                        readyLatch.countDown();
                    }
                });
            }
        }).start();

        // userPrefs is set on the calling thread, after the background thread has already started.
        userPrefs = UserPrefs.getInstance(context);
    }

    /**
     * A header counts only when it has exactly one value; a missing or multi-valued header leaves
     * the stored value unchanged, and each header found triggers its own save.
     */
    private void updateUserLocationFromResponse(InstructionsFetcher.FetchResponse response) {
        if (response.hasHeaders()) {
            List<String> values = response.getHeader("X-piq-country");
            if (values != null && values.size() == 1) {
                String country = values.get(0);
                Logger.logDebug("Extracted country information from MI: " + country);
                userPrefs.setCountryCode(country);
                userPrefs.save();
            }
            values = response.getHeader("X-piq-region");
            if (values != null && values.size() == 1) {
                String region = values.get(0);
                Logger.logDebug("Extracted region information from MI: " + region);
                userPrefs.setUserRegion(region);
                userPrefs.save();
            }
        }
    }
}
