/*
 * Lets the popup page's JavaScript call the popup activity given to the constructor, with each
 * method forwarding to that activity.
 */
package com.melvaren.one.reward.popup;

import android.webkit.JavascriptInterface;

/**
 * Helper class needed for webView communication via JS
 */
public class JSInterface {
  private OneRewardPopup _oneRewardPopup;

  public JSInterface(OneRewardPopup oneRewardPopup) {
    super();
    _oneRewardPopup = oneRewardPopup;
  }

  @JavascriptInterface
  public void closePopup(){
    _oneRewardPopup.closePopup();
  }

  @JavascriptInterface
  public void passData(String data){
    _oneRewardPopup.onDataFromPopup(data);
  }

  @JavascriptInterface
  public void setAsComplete(){
    // Cancelling the 30-second timeout first keeps a page that reports itself complete from being
    // closed by the timer.
    _oneRewardPopup.cancelTimer();
    _oneRewardPopup.setWebViewAsVisible();
  }
}
