/*
 * Stand-in for GeckoView's GeckoSession (GeckoView is a browser engine, not rebuilt here):
 * the members the app calls. It renders and runs nothing; it records the URI of each
 * load/loadUri and keeps a back history for goBack. The page's side: followLink (a
 * navigation the page starts, which passes the NavigationDelegate first) and alert/confirm
 * (which reach the PromptDelegate).
 */
package org.mozilla.geckoview;

import java.util.ArrayList;
import java.util.List;

public class GeckoSession {
    /** Each URI the engine was asked to load, in order. */
    public final List<String> loads = new ArrayList<>();
    private final List<String> history = new ArrayList<>();
    private final Settings settings = new Settings();
    private NavigationDelegate navigationDelegate;
    private PromptDelegate promptDelegate;

    public Settings getSettings() {
        return settings;
    }

    public void open(GeckoRuntime runtime) {
        if (runtime.shutDown) throw new IllegalStateException("the runtime is shut down");
    }

    public void close() {
    }

    public void setContentDelegate(ContentDelegate delegate) {
    }

    public void setNavigationDelegate(NavigationDelegate delegate) {
        navigationDelegate = delegate;
    }

    public void setPromptDelegate(PromptDelegate delegate) {
        promptDelegate = delegate;
    }

    public void load(Loader loader) {
        loadUri(loader.uri);
    }

    public void loadUri(String uri) {
        loads.add(uri);
        history.add(uri);
    }

    public void goBack() {
        if (history.size() > 1) {
            history.remove(history.size() - 1);
        }
    }

    /** The URI shown now, or null. */
    public String currentUri() {
        return history.isEmpty() ? null : history.get(history.size() - 1);
    }

    /** The page's side: it follows a link; DENY keeps the old page. */
    public void followLink(String uri, int target) {
        GeckoResult<AllowOrDeny> result = navigationDelegate == null ? null
                : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, target));
        if (result == null) {
            result = GeckoResult.fromValue(AllowOrDeny.ALLOW);
        }
        result.accept(answer -> {
            if (answer == AllowOrDeny.ALLOW && target == NavigationDelegate.TARGET_WINDOW_CURRENT) {
                loadUri(uri);
            }
        }, null);
    }

    /** The page's side: window.alert(message). */
    public GeckoResult<PromptDelegate.PromptResponse> alert(String message) {
        return promptDelegate.onAlertPrompt(this, new PromptDelegate.AlertPrompt(null, message));
    }

    /** The page's side: window.confirm(message). */
    public GeckoResult<PromptDelegate.PromptResponse> confirm(String message) {
        return promptDelegate.onButtonPrompt(this, new PromptDelegate.ButtonPrompt(null, message));
    }

    public static class Loader {
        String uri;

        public Loader uri(String uri) {
            this.uri = uri;
            return this;
        }
    }

    public static class Settings {
        public boolean allowJavascript;
        public String userAgentOverride;

        public void setAllowJavascript(boolean allow) {
            allowJavascript = allow;
        }

        public void setUserAgentOverride(String userAgent) {
            userAgentOverride = userAgent;
        }
    }

    public interface ContentDelegate {
        default void onCrash(GeckoSession session) {
        }

        default void onKill(GeckoSession session) {
        }
    }

    public interface NavigationDelegate {
        int TARGET_WINDOW_CURRENT = 1;
        int TARGET_WINDOW_NEW = 2;

        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) {
            return null;
        }

        class LoadRequest {
            public final String uri;
            public final int target;

            public LoadRequest(String uri, int target) {
                this.uri = uri;
                this.target = target;
            }
        }
    }

    public interface PromptDelegate {
        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) {
            return null;
        }

        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) {
            return null;
        }

        /** The answer to a prompt: the button chosen, or null when dismissed. */
        class PromptResponse {
            public final Integer button;

            PromptResponse(Integer button) {
                this.button = button;
            }
        }

        class BasePrompt {
            public final String title;
            public final String message;

            BasePrompt(String title, String message) {
                this.title = title;
                this.message = message;
            }

            public PromptResponse dismiss() {
                return new PromptResponse(null);
            }
        }

        class AlertPrompt extends BasePrompt {
            AlertPrompt(String title, String message) {
                super(title, message);
            }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type {
                public static final int POSITIVE = 0;
                public static final int NEGATIVE = 2;
            }

            ButtonPrompt(String title, String message) {
                super(title, message);
            }

            public PromptResponse confirm(int type) {
                return new PromptResponse(type);
            }
        }
    }
}
