// Stand-in for androidx.browser (not served by the registries here): written from this app's
// callers. Builds the VIEW intent that opens a page in the session's browser as a Trusted Web
// Activity.
package androidx.browser.trusted;

import android.content.Intent;
import android.net.Uri;

import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

public class TrustedWebActivityIntentBuilder {
    public static final String EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY = "android.support.customtabs.extra.LAUNCH_AS_TRUSTED_WEB_ACTIVITY";
    public static final String EXTRA_ADDITIONAL_TRUSTED_ORIGINS = "android.support.customtabs.extra.ADDITIONAL_TRUSTED_ORIGINS";
    private final Uri uri;
    private List<String> origins = new ArrayList<>();

    public TrustedWebActivityIntentBuilder(Uri uri) { this.uri = uri; }

    public TrustedWebActivityIntentBuilder setAdditionalTrustedOrigins(List<String> origins) {
        this.origins = origins;
        return this;
    }

    public TrustedWebActivityIntent build(CustomTabsSession session) {
        return new TrustedWebActivityIntent(new Intent(Intent.ACTION_VIEW, uri)
                .setPackage(session.getComponentName().getPackageName())
                .putExtra(EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, true)
                .putStringArrayListExtra(EXTRA_ADDITIONAL_TRUSTED_ORIGINS, new ArrayList<>(origins)));
    }
}
