/*
 * Stand-in for GeckoView's GeckoRuntime (GeckoView is a browser engine, not rebuilt here):
 * the members the app calls. It runs no engine; its WebExtensionController registers the
 * built-in extensions that the app's assets hold. After shutdown no session opens on it,
 * and getDefault makes a new one.
 */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private static GeckoRuntime sDefault;
    private final Settings settings = new Settings();
    private final WebExtensionController webExtensionController = new WebExtensionController();
    boolean shutDown;

    public static synchronized GeckoRuntime getDefault(Context context) {
        if (sDefault == null) {
            sDefault = new GeckoRuntime();
        }
        return sDefault;
    }

    public Settings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public void shutdown() {
        shutDown = true;
        synchronized (GeckoRuntime.class) {
            if (sDefault == this) sDefault = null;
        }
    }

    public static class Settings {
        public boolean javaScriptEnabled;
        public boolean remoteDebuggingEnabled;

        public Settings setJavaScriptEnabled(boolean enabled) {
            javaScriptEnabled = enabled;
            return this;
        }

        public Settings setRemoteDebuggingEnabled(boolean enabled) {
            remoteDebuggingEnabled = enabled;
            return this;
        }
    }
}
