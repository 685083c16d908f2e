// Stand-in for androidx.browser (not served by the registries here): written from this app's
// callers. How the browser reports back to a session; every method does nothing by default.
package androidx.browser.customtabs;

import android.net.Uri;
import android.os.Bundle;

public class CustomTabsCallback {
    public static final int NAVIGATION_STARTED = 1;

    public void onNavigationEvent(int navigationEvent, Bundle extras) {}

    public void onMessageChannelReady(Bundle extras) {}

    public void onPostMessage(String message, Bundle extras) {}

    public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {}
}
