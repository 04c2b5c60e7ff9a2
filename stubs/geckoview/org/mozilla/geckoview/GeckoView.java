/*
 * Stand-in for GeckoView's GeckoView widget (GeckoView is a browser engine, not rebuilt
 * here): a plain view group that holds the session it shows, and renders nothing.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public GeckoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GeckoSession getSession() {
        return session;
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }
}
