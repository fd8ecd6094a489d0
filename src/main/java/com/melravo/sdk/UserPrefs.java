package com.melravo.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import com.melravo.sdk.common.Environment;

/**
 * Process-wide cache of values from the "piqPrefs" preferences file. Setters change memory only
 * until save is called.
 */
public class UserPrefs {
    private static UserPrefs instance;
    private Context context;

    private String countryCode;
    private String userRegion;
    private long kitTime;
    private String pvhValue;
    private String kuiToken;
    private boolean kiucaFlag;
    private long lastAlertTime;

    public static void init(Context context) {
        getInstance(context);
    }

    /**
     * Only the first call uses context, and it must be non-null. The application context is kept,
     * so passing an activity does not retain it.
     */
    public static UserPrefs getInstance(Context context) {
        if (instance == null) {
            instance = new UserPrefs(context.getApplicationContext());
        }

        return instance;
    }

    private UserPrefs(Context context) {
        this.context = context;

        // Mode 0 is MODE_PRIVATE.
        SharedPreferences prefs = context.getSharedPreferences("piqPrefs", 0);

        countryCode = prefs.getString("usercc", null);
        userRegion = prefs.getString("userrgn", null);
        // Missing timestamps default to the load time, not to 0.
        lastAlertTime = prefs.getLong("lalt", System.currentTimeMillis());
        pvhValue = prefs.getString("kpvh", "");
        kitTime = prefs.getLong("kit", System.currentTimeMillis());
        kuiToken = prefs.getString("kui", null);
        kiucaFlag = prefs.getBoolean("kiuca", false);
    }

    public void save() {
        SharedPreferences.Editor prefs = context.getSharedPreferences("piqPrefs", 0).edit();
        prefs.putString("usercc", countryCode);
        prefs.putString("userrgn", userRegion);
        prefs.putLong("lalt", lastAlertTime);
        prefs.putString("kpvh", pvhValue);
        prefs.putLong("kit", kitTime);
        prefs.putString("kui", kuiToken);
        prefs.putBoolean("kiuca", kiucaFlag);
        // apply updates memory at once, writes to disk in the background and reports no failure.
        prefs.apply();
    }

    public void setUserRegion(String region) {
        this.userRegion = region;
    }

    public String getUserRegion() {
        return userRegion;
    }

    public String getOctopusUrl() {
        // When enabled, the override URL replaces the default endpoint.
        return Environment.isOverrideEnabled() ? Environment.getOverrideUrl() : "https://octopus.example";
    }

    public long getKitTime() {
        return kitTime;
    }

    @Nullable
    public String getKuiToken() {
        return kuiToken;
    }

    public boolean isKiuca() {
        return kiucaFlag;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setKuiToken(String kuiToken) {
        this.kuiToken = kuiToken;
    }

    public void setKiuca(boolean kiucaFlag) {
        this.kiucaFlag = kiucaFlag;
    }
}
