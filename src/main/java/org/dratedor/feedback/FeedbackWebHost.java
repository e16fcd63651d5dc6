/*
 * Builds a WebView for a feedback or support page and reports what happens to native code through
 * onEvent as short strings: loaded, error, close or external: followed by a URL. Whether the start
 * URL is a support document picks the mode: support mode turns off JavaScript and DOM storage and,
 * with bundledSupport, serves the support page and its listed files from app assets instead of the
 * network. Navigation and subresource filtering both go through FeedbackNavigationPolicy. After
 * destroy clears nativeId no further events reach native code.
 */
package org.dratedor.feedback;

import android.content.Context;
import android.net.http.SslError;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;

public final class FeedbackWebHost {
    private final WebView view;
    /**
     * Zero means detached; emit and setActive then do nothing.
     */
    private long nativeId;
    /**
     * Set by error and never reset, so a later page finish cannot report loaded.
     */
    private boolean failed;

    public FeedbackWebHost(Context context, long id, String url, boolean bundledSupport) {
        nativeId = id;
        view = new WebView(context);
        boolean support = FeedbackNavigationPolicy.supportDocument(url);
        // Left null without bundledSupport; it is only read when bundledSupport is true.
        WebViewAssetLoader assets = bundledSupport
            ? new WebViewAssetLoader.Builder().addPathHandler("/assets/",
                new WebViewAssetLoader.AssetsPathHandler(context)).build()
            : null;
        view.setBackgroundColor(0xFF08090D);
        WebSettings settings = view.getSettings();
        // support comes from the passed url even with bundledSupport, so a bundled host given a
        // non-support url falls to error() in the final else below.
        settings.setJavaScriptEnabled(!support);
        settings.setDomStorageEnabled(!support);
        if (support) settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        view.setDownloadListener((download, agent, disposition, mime, bytes) -> {});
        view.setWebChromeClient(new WebChromeClient() {
            // Every page permission request, such as camera or microphone, is refused.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
        });
        view.setOnKeyListener((source, keyCode, event) -> {
            // Only key up is handled, so close fires once per press; key down is not consumed.
            if (keyCode == KeyEvent.KEYCODE_ESCAPE && event.getAction() == KeyEvent.ACTION_UP) {
                emit("close");
                return true;
            }
            return false;
        });
        view.setWebViewClient(new WebViewClient() {
            private boolean supportDocument(String value) {
                return bundledSupport
                    ? FeedbackNavigationPolicy.BUNDLED_SUPPORT.equals(value)
                    : FeedbackNavigationPolicy.supportDocument(value);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String value = request.getUrl().toString();
                // Returning true cancels the navigation: subframes pass freely, the main frame
                // only to a feedback document.
                if (!support) return request.isForMainFrame() &&
                    !FeedbackNavigationPolicy.document(value);
                // In support mode every subframe navigation is cancelled.
                if (!request.isForMainFrame()) return true;
                if (supportDocument(value)) return false;
                // A tapped link that is not a redirect goes to native code and stays out of this
                // view; a remote redirect off the support page counts as a failure, anything else
                // is dropped silently.
                if (request.hasGesture() && !request.isRedirect()) {
                    emit("external:" + value); // user-initiated links are handed to the host
                } else if (!bundledSupport && request.isRedirect()) error();
                return true;
            }
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                String value = request.getUrl().toString();
                // Listed asset URLs are answered from app assets; if the loader finds nothing,
                // control falls to the 403 below.
                if (support && bundledSupport &&
                    FeedbackNavigationPolicy.bundledSupportResource(value)) {
                    WebResourceResponse bundled = assets.shouldInterceptRequest(request.getUrl());
                    if (bundled != null) return bundled;
                } else if (support
                    ? (!bundledSupport && FeedbackNavigationPolicy.supportResource(value))
                    : FeedbackNavigationPolicy.resource(value)) return null;
                // Every other request, including unlisted URLs under bundled assets, gets an empty
                // 403 body.
                return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
                    null, new ByteArrayInputStream(new byte[0]));
            }
            @Override public void onPageFinished(WebView view, String value) {
                // In support mode only the support page itself counts as loaded.
                if (!failed && (!support || supportDocument(value))) emit("loaded");
            }
            @Override public void doUpdateVisitedHistory(WebView view, String value, boolean reload) {
                // History updates also cover same-page fragment changes, so moving to the report
                // page's close fragment closes the view.
                if (FeedbackNavigationPolicy.closesReport(value)) emit("close");
            }
            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                WebResourceError error) { if (request.isForMainFrame()) error(); }
            @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
                WebResourceResponse response) { if (request.isForMainFrame()) error(); }
            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler,
                SslError error) { handler.cancel(); error(); }
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                error();
                // Returning true keeps the app process alive after the renderer dies; the view
                // cannot be used again.
                return true;
            }
        });
        // Loading starts only after every client and listener is attached, so the first callbacks
        // are seen.
        if (support) view.loadUrl(bundledSupport ? FeedbackNavigationPolicy.BUNDLED_SUPPORT : url);
        else if (!bundledSupport && FeedbackNavigationPolicy.document(url)) view.loadUrl(url);
        else error();
    }

    private void emit(String value) { if (nativeId != 0) onEvent(nativeId, value); }
    private void error() { failed = true; emit("error"); }
    private static native void onEvent(long id, String event);

    public WebView view() { return view; }
    public void setActive(boolean active) {
        if (nativeId == 0) return;
        if (active) view.onResume(); else view.onPause();
    }
    public void destroy() {
        // Cleared first so callbacks raised by stopLoading or destroy emit nothing.
        nativeId = 0;
        view.stopLoading();
        // The view is detached from its parent before destroy.
        if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
        view.destroy();
    }
}
