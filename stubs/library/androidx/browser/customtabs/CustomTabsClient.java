// Stand-in for androidx.browser (not served by the registries here): written from this app's
// callers. Binds a browser's Custom Tabs service and opens sessions on it.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class CustomTabsClient {
    private final CustomTabsService service;
    private final ComponentName name;

    CustomTabsClient(CustomTabsService service, ComponentName name) {
        this.service = service;
        this.name = name;
    }

    public static boolean bindCustomTabsService(Context context, String packageName, CustomTabsServiceConnection connection) {
        Intent intent = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(packageName);
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY);
    }

    public boolean warmup(long flags) { return service.warmup(flags); }

    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return service.newSession(callback) ? new CustomTabsSession(service, callback, name) : null;
    }
}
