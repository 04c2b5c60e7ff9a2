/* Stand-in for GeckoView's AllowOrDeny (GeckoView is a browser engine, not rebuilt here). */
package org.mozilla.geckoview;

public enum AllowOrDeny {
    ALLOW, DENY
}
