/*
 * Carries the popup's settings from the caller to the popup screen as a Bundle and back, and turns
 * them into the widget page address. The same key constants name both the Bundle entries and the
 * query parameters, which keeps the two formats in step. The fields are final and are set once by
 * either constructor.
 */
package com.melvaren.one.reward.popup;

import android.net.Uri;
import android.os.Bundle;

/**
 * What the popup needs to show the widget page, passed to [OneRewardPopup] as Intent extras.
 */
public class PopupConfig {

  /**
   * These keys serve both the Bundle and the query string, so renaming one changes both and stops
   * a Bundle written under the old name from being read.
   */
  private static final String MARGINS = "margins";
  private static final String CDN_URL = "cdnUrl";
  private static final String ONE_REWARD_URL = "oneRewardUrl";
  private static final String APP_KEY = "appKey";
  private static final String USER_ID = "userId";
  private static final String SESSION_ID = "sessionId";
  private static final String CURRENCY = "currency";
  private static final String PLATFORM = "platform";
  private static final String DEEPLINK = "deeplink";
  private static final String VERSION_CODE = "versionCode";
  private static final String STATUS_ID = "statusId";
  private static final String SDK_ID = "sdkId";
  private static final String LANG = "lang";

  private final float margins;
  private final String cdnUrl;
  private final String oneRewardUrl;
  private final String appKey;
  private final String userId;
  private final String sessionId;
  private final String currency;
  private final String platform;
  private final String deeplink;
  private final int versionCode;
  private final int statusId;
  private final int sdkId;
  private final String lang;

  /**
   * Arguments map to the fields in order and nothing is checked, so nulls pass through to toBundle
   * and getWidgetUrl.
   */
  public PopupConfig(float margins, String cdnUrl, String oneRewardUrl, String appKey, String userId,
      String sessionId, String currency, String platform, String deeplink, int versionCode,
      int statusId, int sdkId, String lang) {
    this.margins = margins;
    this.cdnUrl = cdnUrl;
    this.oneRewardUrl = oneRewardUrl;
    this.appKey = appKey;
    this.userId = userId;
    this.sessionId = sessionId;
    this.currency = currency;
    this.platform = platform;
    this.deeplink = deeplink;
    this.versionCode = versionCode;
    this.statusId = statusId;
    this.sdkId = sdkId;
    this.lang = lang;
  }

  /**
   * Reads what toBundle wrote; a null bundle gives empty values.
   */
  public PopupConfig(Bundle bundle) {
    // Bundle.EMPTY lets the reads below run; a missing key gives 0 for numbers and null for
    // strings.
    Bundle b = bundle == null ? Bundle.EMPTY : bundle;
    margins = b.getFloat(MARGINS);
    cdnUrl = b.getString(CDN_URL);
    oneRewardUrl = b.getString(ONE_REWARD_URL);
    appKey = b.getString(APP_KEY);
    userId = b.getString(USER_ID);
    sessionId = b.getString(SESSION_ID);
    currency = b.getString(CURRENCY);
    platform = b.getString(PLATFORM);
    deeplink = b.getString(DEEPLINK);
    versionCode = b.getInt(VERSION_CODE);
    statusId = b.getInt(STATUS_ID);
    sdkId = b.getInt(SDK_ID);
    lang = b.getString(LANG);
  }

  public Bundle toBundle() {
    return toBundle(new Bundle());
  }

  /**
   * Writes into the given bundle, replacing entries under the same keys, and returns it so it can
   * go straight into Intent extras; toBundle() passes a fresh one.
   */
  public Bundle toBundle(Bundle bundle) {
    bundle.putFloat(MARGINS, margins);
    bundle.putString(CDN_URL, cdnUrl);
    bundle.putString(ONE_REWARD_URL, oneRewardUrl);
    bundle.putString(APP_KEY, appKey);
    bundle.putString(USER_ID, userId);
    bundle.putString(SESSION_ID, sessionId);
    bundle.putString(CURRENCY, currency);
    bundle.putString(PLATFORM, platform);
    bundle.putString(DEEPLINK, deeplink);
    bundle.putInt(VERSION_CODE, versionCode);
    bundle.putInt(STATUS_ID, statusId);
    bundle.putInt(SDK_ID, sdkId);
    bundle.putString(LANG, lang);
    return bundle;
  }

  /**
   * The widget page: the CDN address with the popup's parameters in its query. A CDN address
   * without a scheme gets https.
   */
  public String getWidgetUrl() {
    // cdnUrl must not be null here. Any query already on it is kept, and the parameters below are
    // added after it in this order, each value encoded by appendQueryParameter.
    Uri.Builder builder = Uri.parse(cdnUrl.contains("://") ? cdnUrl : "https://" + cdnUrl).buildUpon();
    appendIfSet(builder, ONE_REWARD_URL, oneRewardUrl);
    appendIfSet(builder, APP_KEY, appKey);
    appendIfSet(builder, USER_ID, userId);
    appendIfSet(builder, SESSION_ID, sessionId);
    appendIfSet(builder, CURRENCY, currency);
    appendIfSet(builder, PLATFORM, platform);
    appendIfSet(builder, DEEPLINK, deeplink);
    // String.valueOf never gives null, so the three numbers are always sent, even as 0 when the
    // Bundle lacked them.
    appendIfSet(builder, VERSION_CODE, String.valueOf(versionCode));
    appendIfSet(builder, STATUS_ID, String.valueOf(statusId));
    appendIfSet(builder, SDK_ID, String.valueOf(sdkId));
    appendIfSet(builder, LANG, lang);
    return builder.build().toString();
  }

  /**
   * Leaves out null values, so unset strings never appear in the query.
   */
  private static void appendIfSet(Uri.Builder builder, String name, String value) {
    if (value != null) {
      builder.appendQueryParameter(name, value);
    }
  }

  /** Percentage of the screen's short side left around the popup */
  public float getMargins() {
    return margins;
  }

  public String getCdnUrl() {
    return cdnUrl;
  }

  public String getUserId() {
    return userId;
  }

  public String getCurrency() {
    return currency;
  }

  /** "GDPR" keeps the popup from closing on back or an outside tap */
  public String getDeeplink() {
    return deeplink;
  }

  public String getLang() {
    return lang;
  }
}
