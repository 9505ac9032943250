package com.renvivel.perfectlib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * Shows a recommendation survey, a web page, and keeps the answers it reports.
 */
public final class SurveyView extends FrameLayout {
    private final WebView webView;
    private volatile String result;

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    SurveyView(Context context) {
        super(context);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void onSurveyResult(String json) {
                result = json;
            }
        }, "SurveyView");
        addView(webView);
    }

    WebView getWebView() {
        return webView;
    }

    /**
     * The answers as JSON, or null until the survey reports them.
     */
    String getResult() {
        return result;
    }
}
