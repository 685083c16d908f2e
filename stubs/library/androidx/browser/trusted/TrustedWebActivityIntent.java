// Stand-in for androidx.browser (not served by the registries here): what
// TrustedWebActivityIntentBuilder.build returns.
package androidx.browser.trusted;

import android.content.Intent;

public final class TrustedWebActivityIntent {
    private final Intent intent;

    TrustedWebActivityIntent(Intent intent) { this.intent = intent; }

    public Intent getIntent() { return intent; }
}
