/*
 * Displays a web page whose URL and optional title come from the starting intent, and shows
 * loading progress in the window's progress bar. Up navigation goes to the activity whose class
 * name arrived in the parentClass extra.
 */
package com.fenrozo.epx.list.ui.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenrozo.epx.list.R;

public class GenericWebView extends Activity {
    @Override
    public Intent getParentActivityIntent() {
        Class<?> cls;
        try {
            String fullClassName = getIntent().getStringExtra("parentClass");
            // A missing extra hands null to forName, which throws NullPointerException rather than
            // ClassNotFoundException.
            cls = Class.forName(fullClassName);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            // Returning null leaves up navigation with no parent intent.
            return null;
        }
        return new Intent(this, cls);
    }
    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        if (title != null)
            setTitle(title);
        String url = intent.getStringExtra("URL");
        // Without a URL the activity closes before any layout is set.
        if (url == null) {
            Log.e("GenericWebView", "No URL!");
            finish();
            return;
        }

        final Activity activity = this;
        // requestFeature must come before setContentView, or Android throws
        // AndroidRuntimeException.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        setContentView(R.layout.generic_webview);

        WebView webView = (WebView) findViewById(R.id.generic_webview);
        // A plain WebViewClient keeps followed links inside this WebView instead of passing them
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Window progress runs from 0 to 10000 while WebView reports 0 to 100, so the
                // value is scaled by 100; 45 percent becomes 4500.
                activity.setProgress(progress * 100);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webView.loadUrl(url);
        setProgressBarVisibility(true);

        ActionBar actionBar = getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
