// Stand-in for androidx.webkit's WebViewAssetLoader (not served here): serves registered paths
// under https://appassets.androidplatform.net; AssetsPathHandler answers from the app's assets.
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String HOST = "appassets.androidplatform.net";
    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    public interface PathHandler {
        /** The response for a path below the registered prefix, or null when there is none. */
        WebResourceResponse handle(String path);
    }

    public WebResourceResponse shouldInterceptRequest(Uri url) {
        if (!"https".equals(url.getScheme()) || !HOST.equals(url.getAuthority())) return null;
        String path = url.getPath();
        if (path == null) return null;
        for (Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            // The first registered prefix that matches decides, even when its handler gives null,
            // whereas androidx.webkit moves on to the next matching handler. Prefixes are not
            // checked here, while androidx.webkit requires each path to start and end with a
            // slash.
            if (path.startsWith(entry.getKey())) {
                return entry.getValue().handle(path.substring(entry.getKey().length()));
            }
        }
        return null;
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        public Builder addPathHandler(String path, PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(new LinkedHashMap<>(handlers));
        }
    }

    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(Context context) {
            this.context = context;
        }

        @Override
        public WebResourceResponse handle(String path) {
            try {
                InputStream stream = context.getAssets().open(path);
                return new WebResourceResponse(contentType(path), null, 200, "OK",
                    Collections.emptyMap(), stream);
            } catch (IOException missing) {
                // A missing asset gives null here, whereas androidx.webkit answers with an empty
                // response.
                return null;
            }
        }

        private static String contentType(String path) {
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
            switch (extension) {
                case "html": case "htm": return "text/html";
                case "css": return "text/css";
                case "js": return "text/javascript";
                case "svg": return "image/svg+xml";
                case "png": return "image/png";
                case "jpg": case "jpeg": return "image/jpeg";
                case "otf": return "font/otf";
                case "ttf": return "font/ttf";
                case "woff2": return "font/woff2";
                default: return "application/octet-stream";
            }
        }
    }
}
