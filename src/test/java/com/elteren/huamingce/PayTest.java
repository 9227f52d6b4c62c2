/*
 * Tests payment requests made from the page through Bridge.payByApp. They cover refusal without
 * consent, the WeChat path up to the result delivered by WXPayEntryActivity, and the Alipay path
 * with its timers. An app counts as installed once a launcher activity is registered for its
 * package. The page's view of every outcome is the last JavaScript evaluated in the WebView after
 * the main looper has run. The default ProxySelector is replaced so the Alipay SDK's HTTP requests
 * stay local and can be held back.
 */
package com.elteren.huamingce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.elteren.huamingce.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Payment through the page's bridge; the WeChat and Alipay apps are played by the package manager. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {

    private MainActivity a;
    /** Open while the user is still paying in the Alipay app: the SDK's requests wait for it. */
    private static volatile CountDownLatch userPaying = new CountDownLatch(0);

    /** The Alipay SDK's requests go to a closed loopback port, never off this machine. */
    @BeforeClass public static void loopbackOnly() {
        // select runs on whichever thread opens the connection and blocks there until the latch
        // reaches zero; a latch made with count 0 passes at once. Every URI gets the same proxy,
        // and connectFailed ignores the failure.
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                try { userPaying.await(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
                return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
    }

    @Before public void openApp() {
        a = Screens.consentedApp();
    }

    private void install(String pkg) throws Exception {
        // Registers a launcher activity for the package. Before this call the payment code reports
        // the app as not installed, and after it the payment code goes ahead.
        ComponentName launcher = new ComponentName(pkg, pkg + ".Launcher");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(launcher, f);
    }

    private String pageGot() {
        // Runs posted work first, because results reach the page through the UI thread.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(Screens.web(a)).getLastEvaluatedJavascript();
    }

    private Bridge bridge() { return Screens.bridge(a); }

    private static String result(String channel, String msg) {
        // The failure call the page receives: channel and message in double quotes, false for
        // success, and null for the code.
        return "window.__onPayResult && window.__onPayResult(\"" + channel + "\", false, null, \"" + msg + "\")";
    }

    @Test public void payWithoutConsentIsRefused() {
        // Consent cleared through the bridge refuses payment before any app is looked for.
        bridge().setConsented(false);
        bridge().payByApp("wechat", "{}");
        assertEquals(result("wechat", "请先阅读并同意《隐私政策》与《用户协议》后再支付"), pageGot());
    }

    @Test public void wechatPayReportsBackThroughEntryActivity() throws Exception {
        String order = "{\"appid\":\"wx0123\",\"partnerid\":\"1\",\"prepayid\":\"p\",\"package\":\"Sign=WXPay\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"sign\":\"s\"}";
        bridge().payByApp("wechat", order);
        assertEquals(result("wechat", "未检测到微信 App，请先安装微信"), pageGot());

        install("com.tencent.mm");
        bridge().payByApp("wechat", order);
        // With WeChat present, the SDK call is made but fails and reports an empty message. The
        // order's appid is kept in pendingWxAppId for the entry activity.
        assertEquals("the SDK refuses an unsigned stand-in", result("wechat", ""), pageGot());
        assertEquals("wx0123", MainActivity.pendingWxAppId);

        // The entry activity is built directly and onResp is called as the SDK would call it.
        // Success reaches the page with code 0 and a single-quoted channel.
        WXPayEntryActivity entry = Robolectric.buildActivity(WXPayEntryActivity.class).setup().get();
        PayResp paid = new PayResp();
        paid.errCode = 0;
        entry.onResp(paid);
        assertTrue(entry.isFinishing());
        assertEquals("window.__onPayResult && window.__onPayResult('wechat', true, 0, \"\")", pageGot());

        PayResp cancelled = new PayResp();
        cancelled.errCode = -2;
        cancelled.errStr = "用户取消";
        // A cancel code and its errStr reach the page as a failure.
        Robolectric.buildActivity(WXPayEntryActivity.class).setup().get().onResp(cancelled);
        assertEquals("window.__onPayResult && window.__onPayResult('wechat', false, -2, \"用户取消\")", pageGot());
    }

    @Test public void alipayAnswerReachesPageMappedToText() throws Exception {
        String order = "app_id=2021000&biz_content=x&sign=s";
        bridge().payByApp("alipay", order);
        String notInstalled = result("alipay", "未检测到支付宝 App，请先安装支付宝");
        assertEquals(notInstalled, pageGot());

        install("com.eg.android.AlipayGphone");
        // As on a phone that has been on a while: the SDK takes a call right after boot for a repeat.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        bridge().payByApp("alipay", order);
        // The toast names the detected package. The SDK's answer comes from another thread, so the
        // loop polls for up to 30 s, 300 times 100 ms, for the page to change.
        assertEquals("正在拉起支付宝支付（检测到 com.eg.android.AlipayGphone）", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 300 && notInstalled.equals(pageGot()); i++) Thread.sleep(100);
        // No server answers, so the result is code 4000 shown with its text.
        assertEquals("no server here", result("alipay", "支付宝返回码 4000：系统繁忙，请稍后再试"), pageGot());

        // With the answer in, neither the 6 s hint nor the 60 s timeout follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(result("alipay", "支付宝返回码 4000：系统繁忙，请稍后再试"), pageGot());
        assertEquals("正在拉起支付宝支付（检测到 com.eg.android.AlipayGphone）", ShadowToast.getTextOfLatestToast());

        // The user spends over a minute in the Alipay app: no timeout, only its answer reaches the page.
        userPaying = new CountDownLatch(1);
        bridge().payByApp("alipay", order);
        // The activity is paused as when the Alipay app comes to the front. A marker script is
        // then evaluated so a later result can be seen replacing it, and 61 s of looper time must
        // leave the marker in place.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(a);
        Screens.web(a).evaluateJavascript("paying", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals("paying", pageGot());
        // Releasing the latch lets the held request fail, and the SDK's answer is the only thing
        // that reaches the page.
        userPaying.countDown();
        for (int i = 0; i < 300 && "paying".equals(pageGot()); i++) Thread.sleep(100);
        assertEquals(result("alipay", "支付宝返回码 4000：系统繁忙，请稍后再试"), pageGot());
    }
}
