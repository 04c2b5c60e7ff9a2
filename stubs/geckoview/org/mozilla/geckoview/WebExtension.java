/*
 * Stand-in for GeckoView's WebExtension (GeckoView is a browser engine, not rebuilt here).
 * Once a message delegate is set, it connects one port named like the native app, as the
 * extension's content script does when a page loads. The port records each message the
 * app posts; fromPage(...) is the page's side of the port.
 */
package org.mozilla.geckoview;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class WebExtension {
    public final String location;
    public final String id;
    /** The port that the content script connected. */
    public Port port;

    public WebExtension(String location, String id) {
        this.location = location;
        this.id = id;
    }

    public void setMessageDelegate(MessageDelegate delegate, String nativeApp) {
        port = new Port(nativeApp);
        if (delegate != null) {
            delegate.onConnect(port);
        }
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {
        }
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {
        }

        default void onDisconnect(Port port) {
        }
    }

    public static class Port {
        public final String name;
        /** Each message the app posted to the page, in order. */
        public final List<JSONObject> posted = new ArrayList<>();
        private PortDelegate delegate;

        Port(String name) {
            this.name = name;
        }

        public void postMessage(JSONObject message) {
            posted.add(message);
        }

        public void setDelegate(PortDelegate delegate) {
            this.delegate = delegate;
        }

        /** The page's side: the content script sends a message to the app. */
        public void fromPage(JSONObject message) {
            if (delegate != null) {
                delegate.onPortMessage(message, this);
            }
        }
    }
}
