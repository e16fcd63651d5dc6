// Stand-in for the native Qt application's calls into FeedbackWebHost (job 13), and for the
// WebView engine around it: Robolectric's WebView loads nothing, so the host makes the calls the
// engine would make on the host's WebViewClient and key listener.
package nativehost;

import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.dratedor.feedback.FeedbackWebHost;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

public final class FeedbackCommands {
    private FeedbackWebHost page;
    private long nextId;

    private FeedbackCommands() {}

    static void register(NativeHost host) {
        FeedbackCommands commands = new FeedbackCommands();
        host.add("feedback", "feedback URL [bundled] | feedback pause|resume|close: opens a page, or"
            + " calls setActive or destroy", words -> commands.feedback(host, words));
        host.add("web", "web nav URL [gesture] [redirect] [subframe] | web get URL | web finished URL"
            + " | web history URL | web error | web escape: the WebView engine's calls", words -> {
                if (commands.page == null) {
                    System.out.println("no feedback page");
                    return;
                }
                commands.web(words);
            });
    }

    private void feedback(NativeHost host, String[] words) {
        switch (words[1]) {
            case "pause": page.setActive(false); return;
            case "resume": page.setActive(true); return;
            case "close": page.destroy(); page = null; return;
            default: break;
        }
        if (page != null) page.destroy();
        page = new FeedbackWebHost(host.activity, ++nextId, words[1],
            words.length > 2 && words[2].equals("bundled"));
        ((ViewGroup) host.activity.findViewById(android.R.id.content)).addView(page.view());
        System.out.println("page " + nextId + " loaded url: " + shadowOf(page.view()).getLastLoadedUrl());
    }

    private void web(String[] words) throws Exception {
        WebView view = page.view();
        WebViewClient client = shadowOf(view).getWebViewClient();
        List<String> flags = Arrays.asList(words);
        switch (words[1]) {
            case "nav":
                System.out.println("blocked=" + client.shouldOverrideUrlLoading(view, request(words[2],
                    !flags.contains("subframe"), flags.contains("gesture"), flags.contains("redirect"))));
                break;
            case "get":
                WebResourceResponse response =
                    client.shouldInterceptRequest(view, request(words[2], false, false, false));
                if (response == null) {
                    System.out.println("network");
                } else {
                    try (InputStream data = response.getData()) {
                        System.out.println(response.getStatusCode() + " " + response.getMimeType() + " "
                            + (data == null ? 0 : data.readAllBytes().length) + " bytes");
                    }
                }
                break;
            case "finished": client.onPageFinished(view, words[2]); break;
            case "history": client.doUpdateVisitedHistory(view, words[2], false); break;
            case "error":
                // The error is fixed. Each "web error" reports a host-lookup failure for the last
                // loaded URL as a main-frame request, while the real engine reports the error that
                // actually happened, on the frame where it happened.
                client.onReceivedError(view, request(shadowOf(view).getLastLoadedUrl(), true, false, false),
                    new WebResourceError() {
                        @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
                        @Override public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
                    });
                break;
            case "escape": escape(view); break;
            default: throw new IllegalArgumentException(words[1]);
        }
    }

    /**
     * Presses and releases Escape on the page: the engine hands keys the page leaves unhandled to
     * the view's key listener.
     */
    public static void escape(WebView view) {
        Object listeners = ReflectionHelpers.getField(view, "mListenerInfo");
        View.OnKeyListener listener = ReflectionHelpers.getField(listeners, "mOnKeyListener");
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            listener.onKey(view, KeyEvent.KEYCODE_ESCAPE, new KeyEvent(action, KeyEvent.KEYCODE_ESCAPE));
        }
    }

    /** A request as the WebView engine would hand it to the client. */
    public static WebResourceRequest request(String url, boolean mainFrame, boolean gesture,
                                             boolean redirect) {
        // Android's WebView engine gives the client the request's real method and headers. This
        // request always reports GET with no headers, so client code that checks either one only
        // ever sees that case here.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return redirect; }
            @Override public boolean hasGesture() { return gesture; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }
}
