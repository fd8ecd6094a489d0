package com.melravo.sdk.mediation;

import android.content.Context;
import android.os.Build;

import com.melravo.sdk.UserPrefs;
import com.melravo.sdk.common.AdvertisingIdHelper;
import com.melravo.sdk.common.AppUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * Builds the key/value map that waterfall rule conditions are matched against.
 */
class RequestParams {
	public static class ParamMap extends HashMap<String, Object> {}

	/**
	 * Static maps shared by every buildParams call.
	 */
	private static Map<String, Object> globalParams = new HashMap<>();
	private static Map<String, Object> customParams = new HashMap<>();


	/**
	 * A later value for the same name replaces the earlier one. It also overrides any built-in
	 * param with that key.
	 */
	public static void setCustomParam(String paramName, Object value) {
		customParams.put(paramName, value);
	}

	public static ParamMap buildParams(Context context) {
		final ParamMap params = new ParamMap();

		//app version
		params.put("appVersion", AppUtils.getVersionCode(context));

		//app version
		params.put("versionApp", AppUtils.getVersionCode(context));

		//sdk version
		params.put("sdkVersion", Pam.getPamSdkVersion());

		//platform
		params.put("platform", "Android");

		//device model
		params.put("deviceModel", Build.MODEL);

		//device manufacturer
		params.put("deviceManufacturer", Build.MANUFACTURER);

		//cpu architecture
		params.put("cpuArchitecture", System.getProperty("os.arch"));

		//API level
		params.put("apiLevel", Build.VERSION.SDK_INT);

		//API level
		params.put("versionOs", Build.VERSION.SDK_INT);

		//user identifier
		String advertisingId = UserPrefs.getInstance(context).getAdvertisingId();
		params.put("userAdvertisingId", advertisingId);

		//userBucket
		if (advertisingId != null) {
			// String.hashCode is fixed for a given string, so the same id always lands in the
			// same bucket. For example, a hash of -123456789 gives 56789. The bucket is left out
			// when advertisingId is null.
			int userBucket = Math.abs(advertisingId.hashCode()) % 100000;
			params.put("userBucket", userBucket);
		}

		//Connection Type
		params.put("connectionType", NetworkUtils.getConnectionType(context));

		//install time
		params.put("installTimeMs", UserPrefs.getInstance(context).getInstallTime());

		//secondsSinceInstall
		params.put("secondsSinceInstall", (System.currentTimeMillis() - UserPrefs.getInstance(context).getInstallTime())/1000);

		//random
		params.put("random", new Random().nextFloat());

		//country
		params.put("country", UserPrefs.getInstance(context).getCountryCode());

		//limited ad tracking
		params.put("limitedAdTracking", AdvertisingIdHelper.isLimitAdTrackingEnabled());

		//game user id
		params.put("gameUserId", Pam.getExternalUserId());

		// Put last, so global values and then custom values override built-in keys of the same
		// name.
		params.putAll(globalParams);
		params.putAll(customParams);
		return params;
	}
}
