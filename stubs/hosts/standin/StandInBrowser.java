// Stand-in browser for the Trusted Web Activity flow, a host program that can't be had here:
// a Custom Tabs service that checks an origin against the app's asset_statements, opens the
// message channel and passes messages between the app and the page. The page's part is played by
// the run through page and fromPage.
package standin;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.robolectric.Robolectric;

import static org.robolectric.Shadows.shadowOf;

public final class StandInBrowser extends CustomTabsService {
    public static final String PACKAGE = "standin.browser";
    /** What the page received over the message channel. */
    public final List<String> page = new ArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<String> verified = new ArrayList<>();
    private CustomTabsCallback session;
    private boolean channel;

    /** Installs the browser: an https activity and a Custom Tabs service for Trusted Web Activities. */
    public static StandInBrowser install(Application app) {
        ComponentName activity = new ComponentName(PACKAGE, PACKAGE + ".Browser");
        ComponentName service = new ComponentName(PACKAGE, StandInBrowser.class.getName());
        IntentFilter browse = new IntentFilter(Intent.ACTION_VIEW);
        browse.addCategory(Intent.CATEGORY_BROWSABLE);
        browse.addCategory(Intent.CATEGORY_DEFAULT);
        browse.addDataScheme("https");
        IntentFilter tabs = new IntentFilter(ACTION_CUSTOM_TABS_CONNECTION);
        tabs.addCategory(TRUSTED_WEB_ACTIVITY_CATEGORY);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(activity);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(activity, browse);
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(app.getPackageManager()).addIntentFilterForService(service, tabs);
        StandInBrowser browser = Robolectric.setupService(StandInBrowser.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(ACTION_CUSTOM_TABS_CONNECTION).setPackage(PACKAGE), service, browser.onBind(null));
        return browser;
    }

    /** The page posts a message to the app. */
    public void fromPage(String message) {
        if (channel) main.post(() -> session.onPostMessage(message, null));
    }

    @Override protected boolean warmup(long flags) { return true; }

    @Override protected boolean newSession(CustomTabsCallback callback) {
        session = callback;
        channel = false;
        return true;
    }

    @Override protected boolean validateRelationship(CustomTabsCallback callback, int relation, Uri origin, Bundle extras) {
        if (callback != session) return false;
        String site = origin.toString().replaceAll("/$", "");
        boolean ok;
        try {
            // In process, this service's context is the app's: its manifest names the statements.
            int statements = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA)
                    .metaData.getInt("asset_statements");
            JSONArray list = new JSONArray(getString(statements));
            ok = false;
            for (int index = 0; index < list.length(); index++)
                ok |= list.getJSONObject(index).getJSONObject("target").optString("site").equals(site);
        } catch (Exception error) {
            ok = false;
        }
        if (ok) verified.add(site);
        boolean result = ok;
        main.post(() -> callback.onRelationshipValidationResult(relation, origin, result, null));
        return true;
    }

    @Override protected boolean requestPostMessageChannel(CustomTabsCallback callback, Uri postMessageOrigin, Uri targetOrigin, Bundle extras) {
        if (callback != session || !verified.contains(postMessageOrigin.toString())) return false;
        channel = true;
        main.post(() -> callback.onMessageChannelReady(null));
        return true;
    }

    @Override protected int postMessage(CustomTabsCallback callback, String message, Bundle extras) {
        if (callback != session || !channel) return RESULT_FAILURE_MESSAGING_ERROR;
        page.add(message);
        return RESULT_SUCCESS;
    }
}
