/*
 * Checks URL strings against fixed rules that decide which pages and subresources an embedded web
 * view may load. Each check parses with java.net.URI and returns false on any exception, so
 * malformed input is rejected instead of thrown. The host-restricted checks share trustedSite,
 * which needs https, one fixed host, no user info and the default or 443 port.
 */
package org.dratedor.feedback;

import java.net.URI;

public final class FeedbackNavigationPolicy {
    private static final String ASSET_ROOT =
        "https://appassets.androidplatform.net/assets/colosseum-runtime/assets/";
    public static final String BUNDLED_SUPPORT = ASSET_ROOT + "support/index.html";
    private FeedbackNavigationPolicy() {}

    public static boolean supportDocument(String value) {
        try {
            URI url = new URI(value);
            if (!trustedSite(url)) return false;
            String path = url.getRawPath();
            // The raw path is compared here, so a percent-encoded form such as /support/%61pp
            // fails, whereas document compares the decoded path.
            return "/support/app".equals(path) || "/support/app/".equals(path);
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean supportResource(String value) {
        try {
            return trustedSite(new URI(value));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean bundledSupportResource(String value) {
        // Exact string equality, so adding any query or fragment to one of these asset URLs makes
        // it fail.
        return BUNDLED_SUPPORT.equals(value) || (ASSET_ROOT + "support/support.css").equals(value) ||
            (ASSET_ROOT + "support/fonts/editorial.otf").equals(value) ||
            (ASSET_ROOT + "support/fonts/body.ttf").equals(value) ||
            (ASSET_ROOT + "support/fonts/body-semibold.ttf").equals(value) ||
            (ASSET_ROOT + "wallpaper/cold-ripple.jpg").equals(value);
    }

    public static boolean document(String value) {
        try {
            URI url = new URI(value);
            String path = url.getPath();
            return trustedSite(url) && ("/feedback".equals(path) || "/feedback/".equals(path) ||
                "/feedback/index.html".equals(path) || reportPath(path));
        } catch (Exception ignored) {
            return false;
        }
    }

    public static boolean closesReport(String value) {
        try {
            URI url = new URI(value);
            // The fragment must be exactly close-feedback: /feedback/report.html#close-feedback
            // passes, #close-feedback2 or no fragment fails.
            return trustedSite(url) && reportPath(url.getPath()) && "close-feedback".equals(url.getRawFragment());
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean reportPath(String path) {
        return "/feedback/report".equals(path) || "/feedback/report.html".equals(path);
    }

    public static boolean resource(String value) {
        // about: URLs have no host, so they are accepted before the https host test below would
        // reject them.
        if ("about:blank".equals(value) || "about:srcdoc".equals(value)) return true;
        try {
            URI uri = new URI(value);
            // Unlike the other checks, any https host passes here.
            return "https".equals(uri.getScheme()) && uri.getHost() != null &&
                uri.getRawUserInfo() == null && (uri.getPort() == -1 || uri.getPort() == 443);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static boolean trustedSite(URI url) {
        // getPort returns -1 when the URL names no port, so both the bare host and :443 pass while
        // :8443 fails.
        return "https".equals(url.getScheme()) && "feedback-host.example".equals(url.getHost()) &&
            url.getRawUserInfo() == null && (url.getPort() == -1 || url.getPort() == 443);
    }
}
