/*
 * Stand-in for GeckoView's WebExtensionController (GeckoView is a browser engine, not
 * rebuilt here). ensureBuiltIn registers an extension that the running app's assets hold
 * at the given resource://android/assets/ path, else it completes with an error.
 */
package org.mozilla.geckoview;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";
    /** The extension registered last. */
    public WebExtension builtIn;

    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        if (!uri.startsWith(ASSETS)) {
            return GeckoResult.fromException(new IllegalArgumentException("not a built-in location: " + uri));
        }
        String manifest = uri.substring(ASSETS.length()) + "manifest.json";
        try (InputStream in = currentApplication().getAssets().open(manifest)) {
            builtIn = new WebExtension(uri, id);
            return GeckoResult.fromValue(builtIn);
        } catch (Exception e) {
            return GeckoResult.fromException(new IOException("no extension at " + uri, e));
        }
    }

    private static Context currentApplication() throws ReflectiveOperationException {
        return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
    }
}
