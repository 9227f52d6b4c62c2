/*
 * Robolectric tests of the consent screen that MainActivity shows before the web app. They cover
 * its texts and button states, texts overridden from shared preferences, the full policy texts
 * from assets, agreeing, declining, and the page's own consent calls through the bridge. Each test
 * starts a fresh activity with setup(), which runs it up to resumed, and reads the screen back
 * through Screens. State carries between starts only through the roster_app preferences.
 */
package com.elteren.huamingce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ConsentTest {

    private SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("roster_app", Context.MODE_PRIVATE);
    }

    private MainActivity start() { return Robolectric.buildActivity(MainActivity.class).setup().get(); }

    /**
     * Runs before every test on a bare instance, so no test relies on consent left over from an
     * earlier one.
     */
    @Before public void reset() { new MainActivity().setConsented(false); }

    @Test public void firstStartShowsConsentWithAgreeEnabledOnlyWhenChecked() {
        MainActivity a = start();
        String texts = Screens.texts(a);
        assertTrue(texts.contains("隐私政策与用户协议"));
        assertTrue(texts.contains("· 本应用是纯本地工具"));
        assertTrue(texts.contains("在线永久地址 https://policy.example/roster/dev"));
        // Looked up by exact text; find throws with every text on screen when the button or box is
        // missing.
        Button agree = Screens.find(a, "同意并继续");
        CheckBox box = Screens.find(a, "我已阅读并同意《用户协议》与《隐私政策》");
        assertFalse(agree.isEnabled());
        box.setChecked(true);
        assertTrue(agree.isEnabled());
        box.setChecked(false);
        assertFalse(agree.isEnabled());
    }

    @Test public void statusBarFollowsLightAndDarkMode() {
        MainActivity light = start();
        // In light mode the bar takes the light colour and the light-status-bar flag is set. After
        // the night qualifier is added, a new start gets the dark colour with that flag cleared.
        assertEquals(0xFFF2F4F9, light.getWindow().getStatusBarColor());
        assertTrue((light.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);
        RuntimeEnvironment.setQualifiers("+night");
        MainActivity dark = start();
        assertEquals(0xFF0D1220, dark.getWindow().getStatusBarColor());
        assertEquals(0, dark.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    @Test public void copyFromPrefsReplacesBuiltInTextAndEmptyPointsShowNone() {
        // The stored JSON replaces the title and the agree text. The blank hint keeps the built-in
        // hint. The empty points array drops both the built-in title line and every bulleted
        // point.
        prefs().edit().putString("consent_copy", "{\"title\":\"请先阅读\",\"agreeText\":\"好的\",\"hint\":\" \",\"points\":[]}").commit();
        MainActivity a = start();
        String texts = Screens.texts(a);
        assertTrue(texts.contains("请先阅读"));
        assertNotNull(Screens.find(a, "好的"));
        assertTrue("blank field keeps the built-in text", texts.contains("勾选后点「同意并继续」开始使用"));
        assertFalse(texts.contains("隐私政策与用户协议\n"));
        assertFalse(texts.contains("\n· "));

        // A copy that holds only points keeps the other built-in texts and shows each point on its
        // own line after a middle dot.
        prefs().edit().putString("consent_copy", "{\"points\":[\"只存本机\",\"不上传\"]}").commit();
        assertTrue(Screens.texts(start()).contains("· 只存本机\n· 不上传"));
    }

    @Test public void fullTextsComeFromAssetsAndBackRebuildsConsent() {
        MainActivity a = start();
        // The box is checked first so the return to consent can be seen to reset it: the screen is
        // rebuilt unchecked, with agree disabled again.
        Screens.<CheckBox>find(a, "我已阅读并同意《用户协议》与《隐私政策》").setChecked(true);
        Screens.find(a, "查看《隐私政策》全文").performClick();
        String texts = Screens.texts(a);
        assertTrue(texts.contains("《隐私政策》全文"));
        assertTrue(texts.contains("《花名册》隐私政策"));
        Screens.find(a, "返回").performClick();
        assertFalse(Screens.<CheckBox>find(a, "我已阅读并同意《用户协议》与《隐私政策》").isChecked());
        assertFalse(Screens.find(a, "同意并继续").isEnabled());
        Screens.find(a, "查看《用户协议》全文").performClick();
        assertTrue(Screens.texts(a).contains("《花名册》用户协议"));
    }

    @Test public void agreeStoresConsentAndOpensWebAppLaterStartsGoStraightIn() {
        MainActivity a = start();
        Screens.find(a, "同意并继续").performClick();
        assertFalse("unchecked agree does nothing", prefs().getBoolean("consented", false));
        Screens.<CheckBox>find(a, "我已阅读并同意《用户协议》与《隐私政策》").setChecked(true);
        Screens.find(a, "同意并继续").performClick();
        // Agreeing stores the flag and a nonzero time, then loads the web app with nc=1 and
        // registers a Bridge as AndroidBridge.
        assertTrue(prefs().getBoolean("consented", false));
        assertTrue(prefs().getLong("consented_at", 0) > 0);
        assertTrue(a.isConsented());
        ShadowWebView web = shadowOf(Screens.web(a));
        assertEquals("https://appassets.local/index.html?nc=1", web.getLastLoadedUrl());
        assertTrue(web.getJavascriptInterface("AndroidBridge") instanceof Bridge);

        // Stored consent outlasts this call: the next start still goes straight into the web app,
        // without nc, and reports consent.
        a.setConsented(false);
        MainActivity again = start();
        assertEquals("https://appassets.local/index.html", shadowOf(Screens.web(again)).getLastLoadedUrl());
        assertTrue(again.isConsented());
    }

    @Test public void denyShowsToastAndClosesApp() {
        MainActivity a = start();
        // Declining shows a toast, finishes the activity and stores no consent.
        Screens.find(a, "不同意").performClick();
        assertEquals("需同意《隐私政策》与《用户协议》后才能使用", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
        assertFalse(prefs().getBoolean("consented", false));
    }

    @Test public void pageFallbackConsentsOrExitsThroughBridge() {
        MainActivity a = Screens.consentedApp();
        Bridge bridge = Screens.bridge(a);
        bridge.setConsented(false);
        assertFalse(bridge.isConsented());
        bridge.setConsented(true);
        assertTrue(bridge.isConsented());
        // Called here from the main thread, the posted exit runs at once. It blanks the WebView
        // and finishes the activity.
        bridge.exitFromConsent();
        assertTrue(a.isFinishing());
        assertEquals("about:blank", shadowOf(Screens.web(a)).getLastLoadedUrl());
    }
}
