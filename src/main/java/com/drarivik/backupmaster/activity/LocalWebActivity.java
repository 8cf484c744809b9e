/*
 * Shows the bundled terms page in a WebView built in code; open is the one-line entry point for
 * callers.
 */
package com.drarivik.backupmaster.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the terms of use from the local asset terms.html.
 */
public class LocalWebActivity extends GATrackedBaseActivity {
  static final String TERMS_URL = "file:///android_asset/terms.html";

  public static void open(Context context) {
    context.startActivity(new Intent(context, LocalWebActivity.class));
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    WebView webView = new WebView(this);
    setContentView(webView);
    webView.loadUrl(TERMS_URL);
  }
}
