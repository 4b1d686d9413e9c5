/*
 * Shows a web page in a WebView under a privacy-policy title, with the address taken from the
 * "url" intent extra. onCreate reads the extra before initWebView builds the WebView, loads the
 * address and adds the view to the container. onDestroy detaches and destroys the WebView.
 */
package com.ixlalor.lib.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.ixlalor.lib.util.ActivityUtils;
import com.ixlalor.resources.R;

public class PrivacyOnLineActivity extends Activity {

  /**
   * Load progress, out of 100, above which the loading overlay is hidden; at 20 or below it is
   * shown again.
   */
  private static final int PROGRESS_HIDE_THRESHOLD = 20;
  /**
   * Null or empty when the extra is missing, in which case loadUrl skips loading and the WebView
   * stays blank.
   */
  String url;
  FrameLayout webContainer;
  WebView webView;
  RelativeLayout loadingLayout;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.web_browser_activity_layout);
    if (getActionBar() != null) {
      getActionBar().setTitle(getString(R.string.about_privacy_policy));
      getActionBar().setDisplayHomeAsUpEnabled(true);
    }
    Intent intent = getIntent();
    if (intent != null) {
      url = intent.getStringExtra("url");
    }
    initWebView();
  }

  @Override
  protected void onResume() {
    super.onResume();
    ActivityUtils.onActivityResumed(this);
  }

  private void initWebView() {
    webContainer = findViewById(R.id.web_view_container);
    loadingLayout = findViewById(R.id.loading_layout);
    // Built in code with the activity as context rather than inflated, so onDestroy has to remove
    // it from webContainer and destroy it.
    webView = new WebView(this);
    WebViewClient client = new WebViewClient();
    webView.setWebViewClient(client);
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        if (newProgress > PROGRESS_HIDE_THRESHOLD) {
          loadingLayout.setVisibility(View.GONE);
        } else {
          if (loadingLayout.getVisibility() != View.VISIBLE) {
            loadingLayout.setVisibility(View.VISIBLE);
          }
        }
        super.onProgressChanged(view, newProgress);
      }
    });
    WebSettings setting = webView.getSettings();
    // Turns JavaScript and DOM storage on and file access off, and shows zoom controls.
    setting.setJavaScriptEnabled(true);
    setting.setAllowFileAccess(false);
    setting.setDomStorageEnabled(true);
    setting.setBuiltInZoomControls(true);
    setting.setDisplayZoomControls(true);
    loadUrl(url);
    webContainer.addView(webView);
  }

  private void loadUrl(String url) {
    if (TextUtils.isEmpty(url))
      return;
    webView.loadUrl(url);
  }

  /**
   * Detaches the WebView from its container first, then clears it, stops loading and destroys it.
   */
  @Override
  protected void onDestroy() {
    super.onDestroy();
    webContainer.removeAllViews();
    if (webView != null) {
      webView.clearView();
      webView.stopLoading();
      webView.removeAllViews();
      webView.destroy();
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    switch (id) {
      case android.R.id.home:
        onBackPressed();
        break;
      default:
        break;
    }
    return super.onOptionsItemSelected(item);
  }
}
