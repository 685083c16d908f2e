// Stand-in for androidx.browser (not served by the registries here): written from this app's
// callers. One session with a browser; the browser answers through its CustomTabsCallback.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;

public final class CustomTabsSession {
    private final CustomTabsService service;
    private final CustomTabsCallback callback;
    private final ComponentName name;

    CustomTabsSession(CustomTabsService service, CustomTabsCallback callback, ComponentName name) {
        this.service = service;
        this.callback = callback;
        this.name = name;
    }

    public ComponentName getComponentName() { return name; }

    public boolean validateRelationship(int relation, Uri origin, Bundle extras) {
        return service.validateRelationship(callback, relation, origin, extras);
    }

    public boolean requestPostMessageChannel(Uri postMessageOrigin, Uri targetOrigin, Bundle extras) {
        return service.requestPostMessageChannel(callback, postMessageOrigin, targetOrigin, extras);
    }

    public int postMessage(String message, Bundle extras) {
        return service.postMessage(callback, message, extras);
    }
}
