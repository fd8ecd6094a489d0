/*
 * A single-method callback through which the popup hands strings to its user.
 */
package com.melvaren.one.reward.popup;

/**
 * Receives the strings the popup sends: page data from APP.passData and the popup's own
 * "OneRewardPopupEvent.*" notices.
 */
public interface StringCallback {
  void pass(String data);
}
