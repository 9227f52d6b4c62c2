/*
 * Tests the WebViewClient that MainActivity installs on a consented start. They check which
 * requests it answers from assets/www and which link loads it hands to other apps. Both tests call
 * the client's methods directly with string URLs, as the WebView would.
 */
package com.elteren.huamingce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The page from assets/www on the virtual host, and where its links go. */
@RunWith(RobolectricTestRunner.class)
public class WebAppTest {

    private MainActivity a;
    private WebView web;
    private WebViewClient client;

    @Before public void openApp() {
        a = Screens.consentedApp();
        web = Screens.web(a);
        client = shadowOf(web).getWebViewClient();
    }

    private static byte[] bytes(InputStream in) throws Exception {
        try (InputStream i = in) { return i.readAllBytes(); }
    }

    @Test public void servesAssetsFromVirtualHost() throws Exception {
        // The bare host root resolves to index.html, served as UTF-8 HTML with the same bytes as
        // the asset.
        WebResourceResponse index = client.shouldInterceptRequest(web, "https://appassets.local/");
        assertEquals("text/html", index.getMimeType());
        assertEquals("UTF-8", index.getEncoding());
        assertArrayEquals(bytes(a.getAssets().open("www/index.html")), bytes(index.getData()));

        // The query string does not change which asset is served, and .txt is served as
        // text/plain.
        WebResourceResponse policy = client.shouldInterceptRequest(web, "https://appassets.local/consent/privacy.txt?v=1");
        assertEquals("text/plain", policy.getMimeType());
        assertTrue(new String(bytes(policy.getData()), "UTF-8").startsWith("《花名册》隐私政策"));

        assertEquals(404, client.shouldInterceptRequest(web, "https://appassets.local/missing.js").getStatusCode());
        // A missing asset and a path that climbs out with .. both get a 404 response rather than
        // null. Another host gets null, so the WebView loads it itself.
        assertEquals(404, client.shouldInterceptRequest(web, "https://appassets.local/consent/../index.html").getStatusCode());
        assertNull(client.shouldInterceptRequest(web, "https://policy.example/roster/dev"));
    }

    @Test public void linksToOtherHostsAndPhoneOpenOutside() {
        // Pages on the app's own host load inside the WebView with nothing started. Another host
        // opens outside through ACTION_VIEW, and a tel: link opens the dialer with the number
        // kept, without placing a call.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://appassets.local/consent/terms.txt"));
        assertNull(shadowOf(a).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(web, "https://policy.example/roster/dev"));
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://policy.example/roster/dev"), view.getData());

        assertTrue(client.shouldOverrideUrlLoading(web, "tel:000-0000000"));
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:000-0000000", dial.getDataString());
    }
}
