/*
 * Sets up one WebView in onCreate and loads the extra's URL into it. onBackPressed then walks that
 * same WebView's history, while the up arrow in onOptionsItemSelected finishes the screen directly
 * and skips the history.
 */
package com.ixtatia.mobile.app;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ixtatia.mobile.R;

/**
 * Shows the advert page given in the "adUrl" extra. Links open inside the page's WebView, and back
 * goes through its history before closing the screen. Without a URL the screen closes at once.
 */
public class AdvertActivity extends AppCompatActivity {

    private WebView advertWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advert);

        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }

        advertWebView = findViewById(R.id.advertWebView);
        advertWebView.getSettings().setJavaScriptEnabled(true);
        // Setting any WebViewClient is what keeps navigation inside this WebView; with none set,
        // the WebView passes tapped links to the system to open elsewhere.
        advertWebView.setWebViewClient(new WebViewClient());

        String adUrl = getIntent().getStringExtra("adUrl");
        if (adUrl == null || adUrl.isEmpty()) {
            finish();
            return;
        }
        advertWebView.loadUrl(adUrl);
    }

    @Override
    public void onBackPressed() {
        // The field is assigned before the URL check, so it is set even when onCreate finished
        // early for lack of a URL.
        if (advertWebView != null && advertWebView.canGoBack()) {
            advertWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
