/*
 * Shows the legal page in an in-app WebView and keeps every followed link inside that same
 * WebView. A progress bar hides once loading reaches 100. A static openInBrowser flag, when true,
 * also opens the page in an external viewer once and is then cleared. Back starts SettingActivity
 * and finishes this screen.
 */
package com.dralavia.beautyselfiecamera;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.dralavia.common.analytics.Analytics;

public class LegalActivity extends BaseActivity {
    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Static, so it outlives any one instance. The next onCreate that gets past the contentFailed
     * check uses it and resets it.
     */
    private static boolean openInBrowser = false;

    @SuppressLint("JavascriptInterface")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more);

        if (contentFailed) {
            return;
        }

        progressBar = (ProgressBar) findViewById(R.id.More_pb);
        webView = (WebView) findViewById(R.id.More_webView);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading each URL in this WebView and returning true keeps navigation inside the
                // screen.
                view.loadUrl(url);
                return true;
            }
        });

        WebSettings webSettings = webView.getSettings();
        // Stops this WebView from saving passwords or form data.
        webSettings.setSavePassword(false);
        webSettings.setSaveFormData(false);
        webView.loadUrl("http://legal.example/legal.html");

        if (openInBrowser) {
            openUrlExternally("http://legal.example/legal.html");
            openInBrowser = false;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            openSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    public void openUrlExternally(String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK starts the external viewer in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(uri);
        startActivity(intent);
    }

    @Override
    public void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Legal");
    }
}
