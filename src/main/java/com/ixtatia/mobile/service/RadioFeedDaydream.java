/*
 * Shows a station web page as an interactive, full-screen Android daydream. When the dream's
 * window attaches, it starts crash reporting and reads the page URL from the "stationSettings"
 * preferences. It then adds a daydream marker to the query and loads the page into a WebView set
 * up for scripts, caching, zoom and autoplay. If no URL is stored, the WebView stays empty. The
 * WebView is destroyed when the window detaches.
 */
package com.ixtatia.mobile.service;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.service.dreams.DreamService;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.crashlytics.android.Crashlytics;
import com.ixtatia.mobile.R;

import io.fabric.sdk.android.Fabric;

@TargetApi(17)
public class RadioFeedDaydream extends DreamService {
  private WebView mDreamWebView;
  private SharedPreferences stationSettings;

  @Override public void onAttachedToWindow() {
    super.onAttachedToWindow();

    // Interactive mode lets touches reach the WebView instead of ending the dream.
    setInteractive(true);
    setFullscreen(true);
    setScreenBright(true);
    Fabric.with(this, new Crashlytics());
    Crashlytics.log("Starting Daydream");
    Crashlytics.setBool("Using Daydream", true);

    stationSettings = this.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);
    this.setContentView(R.layout.radio_feed_daydream);
    mDreamWebView = findViewById(R.id.dream_web);

    final String url = getUrlFromPreferences();

    if (url != null) {
      Uri uri = Uri.parse(url);
      // The marker goes after an existing query or starts one, before any fragment. "/page?a=1"
      // becomes "/page?a=1&daydream=1", and "/page#top" becomes "/page?daydream=1#top".
      String uriToVisit = uri.buildUpon().appendQueryParameter("daydream", "1").build().toString();

      mDreamWebView.loadUrl(uriToVisit);

      WebSettings webSettings = mDreamWebView.getSettings();
      // Appends the platform API level to the default user agent, so on API 28 the string ends
      // with " ixtatia-android-28".
      webSettings.setUserAgentString(webSettings.getUserAgentString() + " ixtatia-android-" + Build.VERSION.SDK_INT);
      webSettings.setLoadWithOverviewMode(true);
      webSettings.setJavaScriptEnabled(true);
      webSettings.setAllowFileAccess(true);
      webSettings.setAppCachePath(getApplicationContext().getDir("appCache", Context.MODE_PRIVATE).getPath());
      webSettings.setAppCacheEnabled(true);
      webSettings.setDatabaseEnabled(true);
      webSettings.setSupportZoom(true);
      webSettings.setBuiltInZoomControls(true);
      webSettings.setDisplayZoomControls(false);
      webSettings.setMediaPlaybackRequiresUserGesture(false);
      webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
      // Geolocation data goes under the app's files directory, named after the stored station name
      // with spaces removed. "My Station" becomes ".../MyStation", and "station" is used when no
      // name is stored.
      webSettings.setGeolocationDatabasePath(getApplicationContext().getFilesDir().getPath() + "/" + stationSettings.getString("stationName", "station").replace(" ", ""));
      webSettings.setGeolocationEnabled(true);
      webSettings.setUseWideViewPort(true);

      mDreamWebView.setWebViewClient(new WebViewClient() {
        @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        // Returning false keeps every navigation inside this WebView rather than handing links to
        // another app.
        @Override public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
          return false;
        }
      });
    }
  }

  @Override public void onDreamingStarted() {
    super.onDreamingStarted();
  }

  @Override public void onDreamingStopped() {
    super.onDreamingStopped();
  }

  @Override public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    mDreamWebView.destroyDrawingCache();
    mDreamWebView.destroy();
  }

  private String getUrlFromPreferences() {
    // Returns null when no "daydream-url" is stored, which skips loading entirely.
    return stationSettings.getString("daydream-url", null);
  }
}
