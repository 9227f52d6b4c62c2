/*
 * Finds views in MainActivity's code-built screens by walking the content view tree depth first.
 * all collects every view, texts joins each TextView's text with a newline after each, and find
 * returns the first TextView whose text matches exactly. consentedApp stores consent in the
 * roster_app preferences before starting. bridge and web dig out the WebView and the object
 * registered on it as AndroidBridge.
 */
package com.elteren.huamingce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper: the views that MainActivity builds in code, found by their text or kind. */
final class Screens {
    private Screens() {}

    static List<View> all(Activity a) {
        List<View> out = new ArrayList<>();
        collect(a.findViewById(android.R.id.content), out);
        return out;
    }

    private static void collect(View v, List<View> out) {
        out.add(v);
        // Adds the parent before its children, in child order, so every lookup sees views in tree
        // order.
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    static String texts(Activity a) {
        StringBuilder b = new StringBuilder();
        for (View v : all(a)) if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(Activity a, String text) {
        // contentEquals compares any CharSequence, so styled text matches too. With no match, the
        // failure lists every text on screen.
        for (View v : all(a)) if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (T) v;
        throw new AssertionError("no view with text " + text + " in:\n" + texts(a));
    }

    /** A start with consent stored: straight into the web app. */
    static MainActivity consentedApp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("roster_app", Context.MODE_PRIVATE)
            .edit().putBoolean("consented", true).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static Bridge bridge(Activity a) {
        return (Bridge) shadowOf(web(a)).getJavascriptInterface("AndroidBridge");
    }

    static WebView web(Activity a) {
        for (View v : all(a)) if (v instanceof WebView) return (WebView) v;
        throw new AssertionError("no WebView");
    }
}
