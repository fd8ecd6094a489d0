package com.melvaren.one.reward.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import java.util.Timer;
import java.util.TimerTask;

public class OneRewardPopup extends Activity {

  public static final String DATA_ACTION = OneRewardPopup.class.getName() + "#dataAction";

  private static final String TAG = "OneRewardPopup";
  private static final float ASPECT_RATIO = 1.5f;
  /**
   * Only one popup is tracked. It is set at the end of onCreate and cleared in its own onDestroy
   * and in close().
   */
  private static OneRewardPopup instance = null;

  private PopupConfig config;
  private Timer _timer;
  private RelativeLayout _relativeLayout;
  private RelativeLayout relativeLayoutIn;
  private WebView _webView;

  /**
   * Any destroy not preceded by closePopup() reopens the popup with the last open() arguments.
   */
  private boolean _reopenRequired = true;
  private static Context _reopenParentActivity;
  private static PopupConfig _reopenConfig;
  private static StringCallback _reopenOnDataFromPopup;
  private static StringCallback _onDataFromPopup;

  private ProgressBar _spinner;

  /**
   * Open the popup with the configuration specified in config parameter.
   *
   * @param context Activity that will be used for start [OneRewardPopup].
   * @param config Configuration that will be passed to [OneRewardPopup].
   */
  public static void open(Context context, PopupConfig config) {
    open(context, config, null);
  }

  /**
   * Open the popup with the configuration specified in config parameter.
   *
   * @param context Activity that will be used for start [OneRewardPopup].
   * @param config Configuration that will be passed to [OneRewardPopup].
   * @param onDataFromPopup Callback receiving the data and events sent by the popup.
   */
  public static void open(Context context, PopupConfig config, StringCallback onDataFromPopup) {
    Log.d(TAG, " open: " + config.getCdnUrl() + " "
        + config.getUserId()
        + " " + config.getCurrency() + " " + config.getDeeplink() + " " + config.getLang());

    // Closing first keeps at most one popup. The old popup's onDestroy runs later, so its close
    // event reaches the callback stored below.
    close();
    _onDataFromPopup = onDataFromPopup;
    _reopenParentActivity = context;
    _reopenConfig = config;
    _reopenOnDataFromPopup = onDataFromPopup;

    Intent intent = new Intent(context, OneRewardPopup.class);
    intent.putExtras(config.toBundle());
    context.startActivity(intent);
  }

  private static void reopen() {
    // By now onDestroy has cleared instance, so the close() inside open() does nothing.
    open(_reopenParentActivity, _reopenConfig, _reopenOnDataFromPopup);
  }

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(TAG, "onCreate");

    super.onCreate(savedInstanceState);

    // Intent extras win over saved state.
    if (getIntent() != null) {
      this.config = new PopupConfig(getIntent().getExtras());
    } else if (savedInstanceState != null) {
      this.config = new PopupConfig(savedInstanceState);
    }

    // We create a timer that reports a timeout and closes the popup after 30 seconds.
    _timer = new Timer();
    // Runs on the Timer thread, so the callback may be invoked off the UI thread. closePopup()
    // clears _reopenRequired, so the resulting onDestroy does not reopen the popup.
    _timer.schedule(new TimerTask() {
      @Override
      public void run() {
        onDataFromPopup("OneRewardPopupEvent.timeout");
        closePopup();
      }
    }, 30_000);

    // We set the semi-transparent background.
    _relativeLayout = new RelativeLayout(this);
    // Alpha 0xC0 is 192/255, about 75% opaque black.
    _relativeLayout.setBackgroundColor(0xC0000000);
    RelativeLayout.LayoutParams backgroundParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setContentView(_relativeLayout, backgroundParams);

    // We hide the status bar and the bottom navigation bar.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      View decorView = getWindow().getDecorView();
      decorView.setSystemUiVisibility( View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
      );
    }

    // Keep the popup in landscape below Android 8.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    // Building the webview's holding container.
    Display display = getWindowManager().getDefaultDisplay();
    DisplayMetrics displayMetrics = new DisplayMetrics();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
      display.getRealMetrics(displayMetrics);
    } else {
      display.getMetrics(displayMetrics);
    }
    float height = displayMetrics.heightPixels;
    float width = displayMetrics.widthPixels;
    float viewWidth;
    float viewHeight;

    float shortSide = Math.min(width, height);
    float marginPercent = config.getMargins();

    // Fit a 3:2 box in the screen, with margins as a percentage of the short side. At 1920x1080
    // and 5: ratio 1.78, margin 54, height 972, width 1458. At 1200x1000 and 5: margin 50, width
    // 1100, height 733. In portrait, 1080x1920 and 5: width 972, height 648.
    if (width / height > ASPECT_RATIO) {
      float margin = shortSide * (marginPercent / 100.0f);
      viewHeight = height - 2 * margin;
      viewWidth = viewHeight * ASPECT_RATIO;
    } else {
      float margin = shortSide * (marginPercent / 100.0f);
      viewWidth = width - 2 * margin;
      viewHeight = viewWidth / ASPECT_RATIO;
    }

    relativeLayoutIn = new RelativeLayout(this);
    RelativeLayout.LayoutParams boxParams = new RelativeLayout.LayoutParams(Math.round(viewWidth), Math.round(viewHeight));
    boxParams.addRule(RelativeLayout.CENTER_IN_PARENT);
    relativeLayoutIn.setLayoutParams(boxParams);
    _relativeLayout.addView(relativeLayoutIn);

    // Initializing the webview. It creates a webviewclient and associates it.
    try {
      TableLayout.LayoutParams layoutParams = new TableLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

      _webView = new WebView(getApplicationContext());
      // Stays hidden, with the spinner showing, until the page calls APP.setAsComplete().
      _webView.setVisibility(View.INVISIBLE);
      _webView.setLayoutParams(layoutParams);
      relativeLayoutIn.addView(_webView);
      WebSettings webSettings = _webView.getSettings();
      webSettings.setJavaScriptEnabled(true);
      webSettings.setSupportZoom(false);
      webSettings.setBuiltInZoomControls(false);
      webSettings.setSupportMultipleWindows(false);
      _webView.setVerticalScrollBarEnabled(false);
      _webView.setHorizontalScrollBarEnabled(false);
      _webView.setBackgroundColor(Color.TRANSPARENT);
      _webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
      _webView.setWebViewClient(new JSCustomWebViewClient());
      // The name "APP" must match the page script and the removal in onDestroy.
      _webView.addJavascriptInterface(new JSInterface(this), "APP");

      Log.d(TAG, " onCreate - pre webView.loadUrl: ");
      _webView.loadUrl(config.getWidgetUrl());
      Log.e(TAG, "EEE: " + config.getWidgetUrl());
    } catch (Exception e) {
      // A failed load is only logged; the spinner stays until the timeout fires.
      Log.d(TAG, "Error webView: " + e.toString());
    }

    // Allow to close event if user touches outside of the popup
    _relativeLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Works only until setWebViewAsVisible removes this listener, and never for the GDPR
        // deeplink.
        if (isClosingAllowed()) {
          closePopup();
        }
      }
    });

    // Add progress bar
    _spinner = new ProgressBar(this);
    RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);

    _spinner.setLayoutParams(progressParams);
    _relativeLayout.addView(_spinner);

    instance = this;
  }

  private boolean isClosingAllowed() {
    // The GDPR deeplink blocks closing by back key or by an outside tap.
    return !"GDPR".equals(config.getDeeplink());
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    if (this.config != null) {
      this.config.toBundle(savedInstanceState);
    }
  }

  @Override
  protected void onResume() {
    Log.d(TAG, "onResume");
    super.onResume();
  }

  @Override
  protected void onPause() {
    Log.d(TAG, "onPause");
    super.onPause();
  }

  @Override
  protected void onStop() {
    Log.d(TAG, "onStop");
    super.onStop();
  }

  @Override
  protected void onDestroy() {
    Log.d(TAG, "onDestroy");
    // Sent on every destroy, including after a timeout or before a reopen.
    onDataFromPopup("OneRewardPopupEvent.close");
    cancelTimer();
    // Null when creating the WebView failed in onCreate.
    if (_webView != null) {
      _webView.setWebViewClient(null);
      // removeJavascriptInterface exists only from API 11.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
        _webView.removeJavascriptInterface("APP");
      }
      relativeLayoutIn.removeView(_webView);
      _webView.destroy();
      _webView = null;
    }
    // A newer popup may already be tracked; only this one's own entry is cleared.
    if (instance == this) {
      instance = null;
    }

    super.onDestroy();
    // If for some reason (e.g. Android backgrounding event), the popup is closed, then we re-open it.
    if (_reopenRequired) {
      reopen();
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      if (!isClosingAllowed()) {
        Log.d(TAG, "block back button for GDPR");
        return true;
      }

      closePopup();
      return false;
    }

    return super.onKeyDown(keyCode, event);
  }

  void cancelTimer() {
    if (_timer != null) {
      _timer.cancel();
      _timer = null;
    }
  }

  void setWebViewAsVisible() {
    Log.d(TAG, " setWebViewAsVisible");
    // Called from the JS bridge thread; view changes must happen on the UI thread.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "Setting WebView to VISIBLE");
        if (_webView != null) {
          _webView.setVisibility(View.VISIBLE);
          if (!_webView.hasFocus()) {
            _webView.requestFocus();
          }
        }
        // Once content is visible, tapping outside no longer closes the popup.
        _relativeLayout.setOnClickListener(null);
        _relativeLayout.removeView(_spinner);
        _spinner = null;
      }
    });
  }

  public static void close() {
    if (instance != null) {
      instance.closePopup();
      // finish() completes asynchronously; clearing instance stops a repeated close() from acting
      // again.
      instance = null;
    }
  }

  public void closePopup(){
    this._reopenRequired = false;
    cancelTimer();
    finish();
  }

  /**
   * Helper class to manage clicks within the webview.
   */
  private class JSCustomWebViewClient extends WebViewClient {
    public JSCustomWebViewClient() {
    }

    @Override
    public void onPageFinished(final WebView webView, String urlWebView) {
      // Asks the page to report completion. The page answers through APP.setAsComplete().
      webView.loadUrl("javascript:checkIfComplete(2)");
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
      Log.d(TAG, url);
      try {
        if (!doCustomActionForUrl(url)) {
          webView.loadUrl(url);
        }
      } catch (Exception e) {
        Log.d(TAG, "Error shouldOverrideUrlLoading: url=" + url);
      }
      // Always true: the WebView never navigates by itself. CDN URLs are loaded explicitly, and
      // others go to external apps.
      return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      try {
        // true means the URL was handed to another app, so the WebView does not process it.
        if (!doCustomActionForUrl(url)) {
          super.onPageStarted(view, url, favicon);
        }
      } catch (Exception e) {
        Log.d(TAG, "Error onPageStarted: url=" + url);
      }
    }

    private boolean doCustomActionForUrl(String url) {
      boolean openedElsewhere = true;

      if (isCdnUrl(url)) {
        openedElsewhere = false;
      }
      else if (url.startsWith("mailto:")) {
        Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
        OneRewardPopup.this.startActivity(mailIntent);
      }
      else {
        Intent viewIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        OneRewardPopup.this.startActivity(viewIntent);
      }

      return openedElsewhere;
    }

    private boolean isCdnUrl(String url) {
      String cdnUrl = config.getCdnUrl();
      if (cdnUrl == null || cdnUrl.isEmpty()) {
        return false;
      }
      // A cdnUrl with no scheme, such as "host/path", would parse as a bare path; the "//" prefix
      // makes Uri read a host.
      Uri cdnUri = Uri.parse(cdnUrl.contains("://") ? cdnUrl : "//" + cdnUrl);
      Uri uri = Uri.parse(url);
      String cdnHost = cdnUri.getHost();
      if (cdnHost == null || !cdnHost.equalsIgnoreCase(uri.getHost())) {
        return false;
      }
      String cdnScheme = cdnUri.getScheme();
      String scheme = uri.getScheme();
      // A scheme-less cdnUrl accepts either http or https.
      if (cdnScheme != null) {
        if (!cdnScheme.equalsIgnoreCase(scheme)) {
          return false;
        }
      } else if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) {
        return false;
      }
      // A port is -1 when absent, so an explicit default port does not match an omitted one.
      if (cdnUri.getPort() != uri.getPort()) {
        return false;
      }
      String cdnPath = cdnUri.getPath();
      // A non-root CDN path requires the URL path to start with it.
      if (cdnPath != null && !cdnPath.isEmpty() && !"/".equals(cdnPath)) {
        String path = uri.getPath();
        return path != null && path.startsWith(cdnPath);
      }
      return true;
    }
  }

  void onDataFromPopup(String data) {
    Log.d(TAG, "onDataFromPopup: " + data);
    // Without a callback, data is broadcast as DATA_ACTION with extra "data", limited to this
    // app's package.
    if (_onDataFromPopup != null) {
      _onDataFromPopup.pass(data);
    } else {
      Intent intent = new Intent(DATA_ACTION);
      intent.setPackage(getPackageName());
      intent.putExtra("data", data);
      sendBroadcast(intent);
    }
  }

}
