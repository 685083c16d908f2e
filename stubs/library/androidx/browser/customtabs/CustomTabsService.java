// Stand-in for androidx.browser (not served by the registries here): written from this app's
// callers. What a browser implements; its binder hands the service to a client in this process.
package androidx.browser.customtabs;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

public abstract class CustomTabsService extends Service {
    public static final String ACTION_CUSTOM_TABS_CONNECTION = "android.support.customtabs.action.CustomTabsService";
    public static final String TRUSTED_WEB_ACTIVITY_CATEGORY = "androidx.browser.trusted.category.TrustedWebActivities";
    public static final int RELATION_USE_AS_ORIGIN = 1;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAILURE_MESSAGING_ERROR = -3;

    final class Link extends Binder {
        CustomTabsService service() { return CustomTabsService.this; }
    }

    @Override public IBinder onBind(Intent intent) { return new Link(); }

    protected abstract boolean warmup(long flags);

    protected abstract boolean newSession(CustomTabsCallback session);

    protected abstract boolean validateRelationship(CustomTabsCallback session, int relation, Uri origin, Bundle extras);

    protected abstract boolean requestPostMessageChannel(CustomTabsCallback session, Uri postMessageOrigin, Uri targetOrigin, Bundle extras);

    protected abstract int postMessage(CustomTabsCallback session, String message, Bundle extras);
}
