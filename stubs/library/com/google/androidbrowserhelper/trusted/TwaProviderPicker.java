// Stand-in for the browser helper's TwaProviderPicker (not served by the registries here):
// written from this app's callers. Picks the installed browser that can show a Trusted Web
// Activity.
package com.google.androidbrowserhelper.trusted;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsService;

public final class TwaProviderPicker {
    public @interface LaunchMode {
        int TRUSTED_WEB_ACTIVITY = 0, CUSTOM_TAB = 1, BROWSER = 2;
    }

    public static final class Action {
        public final int launchMode;
        public final String provider;

        Action(int launchMode, String provider) {
            this.launchMode = launchMode;
            this.provider = provider;
        }
    }

    private TwaProviderPicker() {}

    /**
     * The first browser that handles https and whose Custom Tabs service supports Trusted Web
     * Activities; else one with Custom Tabs; else any browser, or none.
     */
    public static Action pickProvider(PackageManager pm) {
        Intent browse = new Intent(Intent.ACTION_VIEW, Uri.parse("https://")).addCategory(Intent.CATEGORY_BROWSABLE);
        String customTabs = null, browser = null;
        for (ResolveInfo activity : pm.queryIntentActivities(browse, 0)) {
            String name = activity.activityInfo.packageName;
            Intent service = new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(name);
            for (ResolveInfo info : pm.queryIntentServices(service, PackageManager.GET_RESOLVED_FILTER)) {
                if (info.filter != null && info.filter.hasCategory(CustomTabsService.TRUSTED_WEB_ACTIVITY_CATEGORY))
                    return new Action(LaunchMode.TRUSTED_WEB_ACTIVITY, name);
                if (customTabs == null) customTabs = name;
            }
            if (browser == null) browser = name;
        }
        return customTabs != null ? new Action(LaunchMode.CUSTOM_TAB, customTabs) : new Action(LaunchMode.BROWSER, browser);
    }
}
