/*
 * Exposes MainActivity to the page's JavaScript through methods that only forward to the activity.
 * The consent read and write call straight through on the bridge thread, while exit, payment and
 * file saving are posted to the UI thread with their arguments captured as finals.
 */
package com.elteren.huamingce;

import android.webkit.JavascriptInterface;

/**
 * 页面里的 window.AndroidBridge：每个方法转交 MainActivity 的同名公开方法。
 * The page calls on WebView's bridge thread, so whatever touches views, toasts or activities
 * runs on the UI thread.
 */
public class Bridge {

    private final MainActivity activity;

    public Bridge(MainActivity activity) { this.activity = activity; }

    @JavascriptInterface
    public boolean isConsented() { return activity.isConsented(); }

    @JavascriptInterface
    public void setConsented(boolean v) { activity.setConsented(v); }

    @JavascriptInterface
    public void exitFromConsent() {
        // Posting lets the call return to the page at once; the activity work then runs in order
        // with other UI-thread work.
        activity.runOnUiThread(new Runnable() { public void run() { activity.exitFromConsent(); } });
    }

    @JavascriptInterface
    public void payByApp(final String channel, final String payload) {
        activity.runOnUiThread(new Runnable() { public void run() { activity.payByApp(channel, payload); } });
    }

    @JavascriptInterface
    public void requestSaveFile(final String name, final String mime, final String dataBase64) {
        activity.runOnUiThread(new Runnable() { public void run() { activity.requestSaveFile(name, mime, dataBase64); } });
    }
}
