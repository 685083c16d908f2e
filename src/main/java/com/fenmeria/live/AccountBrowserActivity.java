/*
 * Opens a page in a Trusted Web Activity and passes messages between that page and one pending
 * AccountActivity request at a time. onCreate binds to a browser's Custom Tabs service. On
 * connect, the activity creates a session, asks the browser to validate SOURCE as an origin, and
 * launches the page. attach stores the request. Once validation succeeds, openChannel asks for a
 * message channel, and greetPage repeats a hello carrying the handshake until the request arrives.
 * Matching replies go to receive, and errors reach the request through fail.
 */
package com.fenmeria.live;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.browser.customtabs.CustomTabsCallback;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import com.google.androidbrowserhelper.trusted.TwaProviderPicker;

import java.util.ArrayList;

import org.json.JSONObject;

public final class AccountBrowserActivity extends AccountHostActivity {
    static final Uri SOURCE = Uri.parse("https://account.example");
    private final Handler greetingHandler = new Handler(Looper.getMainLooper());

    private CustomTabsSession session;
    private ArrayList<String> origins;
    private AccountActivity pending;
    private String pendingOrigin;
    private boolean bound;
    private boolean validated;
    private boolean checkingOrigin;
    private boolean waitingForChannel;

    private final CustomTabsCallback callback = new CustomTabsCallback() {
        @Override
        public void onRelationshipValidationResult(int relation, Uri requestedOrigin, boolean result, Bundle extras) {
            if (relation != CustomTabsService.RELATION_USE_AS_ORIGIN
                    || (!SOURCE.equals(requestedOrigin)
                    && !(SOURCE + "/").equals(requestedOrigin.toString()))) return;
            checkingOrigin = false;
            validated = result;
            // The result is stored even when no request is waiting, so a later attach can go
            // straight to openChannel.
            if (pending == null || waitingForChannel || pending.hasRequest()) return;
            if (result) openChannel();
            else pending.fail("Your browser declined account verification for account.example. Check the connection and try again.");
        }
        @Override
        public void onNavigationEvent(int event, Bundle extras) {
            // Any navigation start while a request is pending fails that request.
            if (event == NAVIGATION_STARTED && pending != null)
                pending.fail("The instance page changed. Try again.");
        }
        @Override
        public void onMessageChannelReady(Bundle extras) {
            // Only a channel that openChannel requested starts the greeting loop.
            if (!waitingForChannel) return;
            waitingForChannel = false;
            if (pending != null) greetPage(pending);
        }
        @Override
        public void onPostMessage(String message, Bundle extras) {
            // Messages longer than 24 × 1024 = 24576 characters are dropped without failing the
            // request.
            if (pending == null || waitingForChannel || message == null || message.length() > 24 * 1024) return;
            try {
                JSONObject json = new JSONObject(message);
                // A message whose id differs is ignored, but unparsable JSON fails the request.
                if (pending.id.equals(json.optString("id"))) pending.receive(json);
            } catch (Exception ignored) {
                if (pending != null) pending.fail("Invalid signing request.");
            }
        }
    };

    private final CustomTabsServiceConnection connection = new CustomTabsServiceConnection() {
        @Override public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client) {
            // The connection can arrive after this activity has already closed.
            if (isFinishing() || isDestroyed()) return;
            client.warmup(0L);
            session = client.newSession(callback);
            if (session == null) { fallback(); return; }
            // A true return means the answer will come later through
            // onRelationshipValidationResult.
            checkingOrigin = session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, SOURCE, null);
            current = AccountBrowserActivity.this;
            // The intent must carry data. The launch URL gets lfl_device_account=1 appended.
            Uri launchUri = getIntent().getData().buildUpon().appendQueryParameter("lfl_device_account", "1").build();
            Intent intent = new TrustedWebActivityIntentBuilder(launchUri)
                    .setAdditionalTrustedOrigins(origins)
                    .build(session).getIntent();
            // Request code 1 is matched in onActivityResult, which finishes this activity once the
            // page closes.
            try { startActivityForResult(intent, 1); }
            catch (ActivityNotFoundException error) { fallback(); }
        }
        @Override public void onServiceDisconnected(ComponentName name) {
            // After a disconnect, attach fails until a new session exists, and validation must run
            // again.
            session = null; validated = false;
            if (pending != null) pending.fail("Browser disconnected. Reopen LFL to try again.");
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        origins = getIntent().getStringArrayListExtra("origins");
        if (origins == null) origins = new ArrayList<>();
        // A recreated instance finishes instead of binding a second time.
        if (savedInstanceState != null) { finish(); return; }
        TwaProviderPicker.Action action = TwaProviderPicker.pickProvider(getPackageManager());
        String provider = action.launchMode == TwaProviderPicker.LaunchMode.TRUSTED_WEB_ACTIVITY ? action.provider : null;
        // bound records whether onDestroy must unbind. The WebView path is used when there is no
        // Trusted Web Activity provider or binding fails.
        if (provider == null || !(bound = CustomTabsClient.bindCustomTabsService(this, provider, connection))) fallback();
    }

    private void fallback() {
        // A copy of the launching intent passes the same data and origins extras to
        // WebViewActivity.
        startActivity(new Intent(getIntent()).setClass(this, WebViewActivity.class));
        finish();
    }

    @Override void attach(AccountActivity activity, String origin) {
        if (session == null) { activity.fail("The browser session ended. Open LFL from its app icon."); return; }
        // The origin must be SOURCE itself or one of the extra origins given at launch.
        if (!SOURCE.toString().equals(origin) && !origins.contains(origin)) {
            activity.fail("This instance was missing from the app’s verified directory. Reopen LFL to refresh it.");
            return;
        }
        if (pending != null) { activity.fail("Another account request is open. Finish that request first."); return; }
        pending = activity; pendingOrigin = origin;
        // If validation is already running, the request waits for its callback. Otherwise a new
        // check starts, and a false return fails the request.
        if (validated) openChannel();
        else if (!checkingOrigin && !(checkingOrigin = session.validateRelationship(CustomTabsService.RELATION_USE_AS_ORIGIN, SOURCE, null)))
            activity.fail("Your browser could not start account verification. Try updating the browser.");
    }

    private void greetPage(AccountActivity activity) {
        // The loop stops once the request has arrived, the pending request has changed, or a
        // channel is still being opened.
        if (pending != activity || activity.hasRequest() || waitingForChannel) return;
        send("{\"lflAccount\":1,\"hello\":true,\"handshake\":\"" + activity.handshake + "\"}");
        // The hello is resent every 500 ms. detach removes these callbacks.
        greetingHandler.postDelayed(() -> greetPage(activity), 500L);
    }

    private void openChannel() {
        pending.connectionStatus("Opening the verified connection to " + pendingOrigin + "…");
        waitingForChannel = true;
        // The channel goes from SOURCE to the request's origin.
        if (!session.requestPostMessageChannel(SOURCE, Uri.parse(pendingOrigin), new Bundle())) {
            pending.fail("Your browser could not open a verified message channel to " + pendingOrigin + ".");
        }
    }

    @Override boolean send(String json) {
        // Returns false when there is no session or the post does not succeed.
        return session != null && session.postMessage(json, null) == CustomTabsService.RESULT_SUCCESS;
    }

    @Override void detach(AccountActivity activity) {
        if (pending == activity) {
            greetingHandler.removeCallbacksAndMessages(null);
            // Per-request state is cleared so the next attach starts fresh, while validated stays
            // set for reuse.
            pending = null; pendingOrigin = null; checkingOrigin = false; waitingForChannel = false;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) finish();
    }

    @Override protected void onDestroy() {
        // Temporary DeviceAccount state is cleared only if this instance is still the current one.
        if (current == this) { current = null; DeviceAccount.clearTemporary(); }
        if (pending != null) pending.fail("LFL was closed.");
        if (bound) unbindService(connection);
        super.onDestroy();
    }
}
