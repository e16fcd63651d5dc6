/*
 * Drives FeedbackWebHost through the WebViewClient it installs on its view, checking which pages
 * it loads, which requests it serves, blocks or hands out, and which events it reports. Each test
 * starts from a freshly launched activity with the recorded native calls cleared, so an asserted
 * event list holds only that test's events. The helpers build requests with
 * FeedbackCommands.request and pass them to shouldInterceptRequest or shouldOverrideUrlLoading.
 * The static FeedbackNavigationPolicy checks are called directly for the URL rules.
 */
package org.dratedor.feedback;

import static org.dratedor.feedback.FeedbackNavigationPolicy.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Arrays;
import nativehost.FeedbackCommands;
import nativehost.NativeCalls;
import nativehost.NativeHost;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private static final String SITE = "https://feedback-host.example";
    /**
     * Prefix of the bundled asset tree as the WebView sees it; the expected bytes are read from
     * the same path under the activity's assets.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/colosseum-runtime/assets/";
    private Activity activity;

    @Before
    public void launch() {
        NativeCalls.clear();
        activity = NativeHost.launch(null).get();
    }

    private static WebViewClient client(FeedbackWebHost host) {
        return shadowOf(host.view()).getWebViewClient();
    }

    /**
     * The request is marked as neither main frame, gesture nor redirect. A null result lets the
     * WebView load the resource itself, while a blocked one comes back as a response carrying a
     * status code.
     */
    private static WebResourceResponse get(FeedbackWebHost host, String url) {
        return client(host).shouldInterceptRequest(host.view(), FeedbackCommands.request(url, false, false, false));
    }

    /**
     * True means the client took the navigation away from the WebView, and false means the WebView
     * loads it in place.
     */
    private static boolean nav(FeedbackWebHost host, String url, boolean main, boolean gesture, boolean redirect) {
        return client(host).shouldOverrideUrlLoading(host.view(),
            FeedbackCommands.request(url, main, gesture, redirect));
    }

    @Test
    public void feedbackPageLoadsAndReportsLoaded() {
        // The second argument is the handle that prefixes every reported event, as in onEvent(4,
        // loaded).
        FeedbackWebHost host = new FeedbackWebHost(activity, 4, SITE + "/feedback/", false);
        assertEquals(SITE + "/feedback/", shadowOf(host.view()).getLastLoadedUrl());
        client(host).onPageFinished(host.view(), SITE + "/feedback/");
        assertEquals(Arrays.asList("onEvent(4, loaded)"), NativeCalls.all());
    }

    @Test
    public void bundledSupportServesIndexFromTheAssets() throws Exception {
        // With the last argument true, a support page is replaced by BUNDLED_SUPPORT, and its
        // files are answered from the assets with status 200 and a MIME type chosen per file.
        FeedbackWebHost host = new FeedbackWebHost(activity, 5, SITE + "/support/app", true);
        assertEquals(BUNDLED_SUPPORT, shadowOf(host.view()).getLastLoadedUrl());
        WebResourceResponse index = get(host, BUNDLED_SUPPORT);
        assertEquals(200, index.getStatusCode());
        assertEquals("text/html", index.getMimeType());
        try (InputStream served = index.getData();
             InputStream asset = activity.getAssets().open("colosseum-runtime/assets/support/index.html")) {
            assertArrayEquals(asset.readAllBytes(), served.readAllBytes());
        }
        assertEquals("font/otf", get(host, ASSETS + "support/fonts/editorial.otf").getMimeType());
    }

    /**
     * supportDocument compares scheme, host, port, user info and path exactly, though an explicit
     * 443 and a trailing slash still match. document accepts a percent-escaped letter in its path.
     * closesReport needs the report page with exactly the close-feedback fragment, and a bundled
     * resource must be a listed file with no query.
     */
    @Test
    public void policyMatchesExactSitesPathsAndFragments() {
        assertTrue(supportDocument(SITE + ":443/support/app/"));
        assertFalse(supportDocument(SITE + ":8443/support/app"));
        assertFalse(supportDocument("https://a@feedback-host.example/support/app"));
        assertFalse(supportDocument("https://FEEDBACK-HOST.example/support/app"));
        assertFalse(supportDocument("http://feedback-host.example/support/app"));
        assertFalse(supportDocument(SITE + "/support/%61pp"));
        assertFalse(supportDocument(SITE + "/support/app/index.html"));
        assertTrue(document(SITE + "/%66eedback/report.html"));
        assertFalse(document(SITE + "/feedback/other"));
        assertFalse(document("not a url"));
        assertTrue(closesReport(SITE + "/feedback/report#close-feedback"));
        assertFalse(closesReport(SITE + "/feedback/#close-feedback"));
        assertFalse(closesReport(SITE + "/feedback/report#close-feedback-now"));
        assertTrue(resource("https://cdn.example/app.js") && resource("about:srcdoc"));
        assertFalse(resource("http://cdn.example/app.js"));
        assertFalse(resource("https://cdn.example:8443/app.js"));
        assertFalse(resource("https://u:p@cdn.example/app.js"));
        assertTrue(bundledSupportResource(ASSETS + "wallpaper/cold-ripple.jpg"));
        assertFalse(bundledSupportResource(ASSETS + "support/support.css?v=2"));
        assertFalse(bundledSupportResource(ASSETS + "support/other.css"));
    }

    /**
     * Only a main-frame load of the support page stays in the WebView; a subframe of it and every
     * navigation elsewhere are taken over. A cross-site script gets 403 even though resource()
     * accepts it, and only the gestured navigation is reported as external.
     */
    @Test
    public void supportModeKeepsFramesInPlaceAndHandsGesturesOut() {
        FeedbackWebHost host = new FeedbackWebHost(activity, 6, SITE + "/support/app", false);
        assertFalse(nav(host, SITE + "/support/app", true, false, false));
        assertTrue(nav(host, SITE + "/support/app", false, false, false));
        assertTrue(nav(host, "https://elsewhere.example/", true, true, false));
        assertTrue(nav(host, "https://elsewhere.example/", true, false, false));
        assertNull(get(host, SITE + "/support/style.css"));
        assertEquals(403, get(host, "https://cdn.example/app.js").getStatusCode());
        assertTrue(nav(host, "https://elsewhere.example/", true, false, true));
        client(host).onPageFinished(host.view(), SITE + "/support/app");
        assertEquals(Arrays.asList("onEvent(6, external:https://elsewhere.example/)", "onEvent(6, error)"),
            NativeCalls.all());
    }

    /**
     * Hosts 7 and 8 each report an error when built. Here subframes elsewhere load in place, and a
     * blocked resource is a 403 with an empty body. The close fragment and escape each report
     * close, but nothing is reported after destroy.
     */
    @Test
    public void feedbackModeRefusesOtherPagesAndStopsReportingAfterDestroy() throws Exception {
        new FeedbackWebHost(activity, 7, "https://elsewhere.example/feedback/", false);
        new FeedbackWebHost(activity, 8, SITE + "/feedback/", true);
        FeedbackWebHost host = new FeedbackWebHost(activity, 9, SITE + "/feedback/", false);
        assertTrue(nav(host, "https://elsewhere.example/", true, true, false));
        assertFalse(nav(host, "https://elsewhere.example/", false, false, false));
        WebResourceResponse blocked = get(host, "http://cdn.example/app.js");
        assertEquals(403, blocked.getStatusCode());
        assertEquals(-1, blocked.getData().read());
        client(host).doUpdateVisitedHistory(host.view(), SITE + "/feedback/report#close-feedback", false);
        FeedbackCommands.escape(host.view());
        host.destroy();
        FeedbackCommands.escape(host.view());
        client(host).onPageFinished(host.view(), SITE + "/feedback/");
        assertEquals(Arrays.asList("onEvent(7, error)", "onEvent(8, error)", "onEvent(9, close)",
            "onEvent(9, close)"), NativeCalls.all());
    }
}
