/*
 * Keeps user settings for the whole process, cached from the private "piqPrefs" SharedPreferences
 * file. The constructor reads every field once and the setters change only the in-memory copy.
 * save() writes all seven fields back together. init or getInstance must first run with a Context;
 * later calls ignore their Context argument and return the same instance.
 */
package com.melravo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.Environment;

public class UserPrefs {
    private static UserPrefs instance;
    private Context context;

    private String countryCode;
    private String userRegion;
    private long installTime;
    private String pvhValue;
    private String advertisingId;
    private boolean userUnderAgeOfConsent;
    private long lastAlertTime;

    public static void init(Context context) {
        getInstance(context);
    }

    public static UserPrefs getInstance(Context context) {
        if (instance == null) {
            // The singleton keeps the application context, not the caller's Context, so it never
            // holds on to an activity or service passed in.
            instance = new UserPrefs(context.getApplicationContext());
        }

        return instance;
    }

    private UserPrefs(Context context) {
        this.context = context;

        SharedPreferences prefs = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE);

        countryCode = prefs.getString("usercc", null);
        userRegion = prefs.getString("userrgn", null);
        // A missing timestamp defaults to the current time at load. On a first run, install time
        // and last alert time are both "now", and save() persists that value.
        lastAlertTime = prefs.getLong("lalt", System.currentTimeMillis());
        // Unlike the other string fields, pvhValue defaults to an empty string rather than null
        // when the key is absent.
        pvhValue = prefs.getString("kpvh", "");
        installTime = prefs.getLong("kit", System.currentTimeMillis());
        advertisingId = prefs.getString("kui", null);
        userUnderAgeOfConsent = prefs.getBoolean("kiuca", false);
    }

    public void save() {
        SharedPreferences.Editor prefs = context.getSharedPreferences("piqPrefs", Context.MODE_PRIVATE).edit();
        prefs.putString("usercc", countryCode);
        prefs.putString("userrgn", userRegion);
        prefs.putLong("lalt", lastAlertTime);
        prefs.putString("kpvh", pvhValue);
        prefs.putLong("kit", installTime);
        prefs.putString("kui", advertisingId);
        prefs.putBoolean("kiuca", userUnderAgeOfConsent);
        // apply() commits to disk asynchronously. Any change made after this call stays in memory
        // until save() runs again.
        prefs.apply();
    }

    public void setUserRegion(String region) {
        this.userRegion = region;
    }

    public String getUserRegion() {
        return userRegion;
    }

    public String getOctopusUrl() {
        // Uses Environment's override URL whenever the override is enabled, and the fixed endpoint
        // otherwise.
        return Environment.isOverrideEnabled() ? Environment.getOverrideUrl() : "https://octopus.example";
    }

    public long getInstallTime() {
        return installTime;
    }

    @Nullable
    public String getAdvertisingId() {
        return advertisingId;
    }

    public boolean isUserUnderAgeOfConsent() {
        return userUnderAgeOfConsent;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;
    }

    public void setUserUnderAgeOfConsent(boolean userUnderAgeOfConsent) {
        this.userUnderAgeOfConsent = userUnderAgeOfConsent;
    }
}
