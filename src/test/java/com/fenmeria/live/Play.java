package com.fenmeria.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebMessage;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebMessagePort;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInDirectory;

/** Plays the user, the LFL Directory stand-in and the page for the tests. */
final class Play {
    /**
     * Fixed key strings shared by the tests; the tests expect typing NSEC to sign as PUBKEY and
     * OTHER_NSEC to sign as OTHER.
     */
    static final String SECRET = "7f7214f54b9d3cf6fc3f0d55392826736fa01f5109ea820a83ec9812bfbac0a9";
    static final String NSEC = "nsec10allq0gjx7fddtzef0ax00mdps9t2kmtrldkyjfs8l5xruwvh2dq0lhhkp";
    static final String PUBKEY = "17162c921dc4d2518f9a101db33695df1afb56ab82f5ff3e5da6eec3ca5cd917";
    static final String OTHER = "f9308a019258c31049344f85f89d5229b531c845836f99b08601f113bce036f9";
    static final String OTHER_NSEC = "nsec1qqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqqps52s3re";
    static final String HOME = "sample.example";
    /**
     * The path is relative to the test's working directory, and each directory call overwrites the
     * file.
     */
    private static final Path DATA = Paths.get("target/directory-test.json");
    private static StandInDirectory directory;
    /**
     * Filled by start and emptied by destroy, so destroy can drive the exact controller that built
     * the activity.
     */
    private static final Map<Activity, ActivityController<?>> controllers = new HashMap<>();

    private Play() {}

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Serves these rows from the stand-in LFL Directory. */
    static void directory(JSONObject... rows) throws Exception {
        // The file always holds {"instances":[...]}, so calling this with no rows serves an empty
        // list.
        Files.write(DATA, new JSONObject().put("instances", new JSONArray(rows)).toString()
                .getBytes(StandardCharsets.UTF_8));
        if (directory == null) directory = StandInDirectory.start(DATA);
    }

    static void directoryDown() {
        if (directory != null) directory.stop();
        directory = null;
    }

    static JSONObject row(String domain, String status, String name, String owner) throws Exception {
        // row("sample.example", "verified", "Sample Live", key) gives
        // {"domain":"sample.example","status":"verified","profile":{"display_name":"Sample
        // Live"},"pubkey_hex":key}.
        return new JSONObject().put("domain", domain).put("status", status)
                .put("profile", new JSONObject().put("display_name", name)).put("pubkey_hex", owner);
    }

    static void idleUntil(BooleanSupplier done) {
        // Polls on wall-clock time and fails the test after 15 seconds.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("Timed out");
            // Each round runs posted main-thread work, then sleeps 5 ms so other threads can make
            // progress before the condition is checked again.
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // One last idle runs any work posted during the round that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void saveHome(String domain) {
        // commit writes synchronously, so an activity launched right afterwards already sees the
        // saved domain.
        app().getSharedPreferences("HomeActivity", 0).edit().putString("domain", domain).commit();
    }

    /** Starts the activity that the manifest's launcher intent names. */
    static Activity launch() {
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    static Activity start(Intent intent) {
        try {
            // The intent must name a component; its class is loaded by name and must be an
            // Activity, otherwise the test fails with an AssertionError.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
            // Registered before setup, keyed by the same instance that setup returns, so destroy
            // can look the controller up.
            controllers.put(controller.get(), controller);
            // setup runs the activity through create, start and resume before the activity is
            // handed back.
            return controller.setup().get();
        } catch (ClassNotFoundException e) { throw new AssertionError(e); }
    }

    /** The system destroys the activity. */
    static void destroy(Activity activity) {
        // The activity must have come from start; remove hands back its controller and drops it
        // from the map.
        controllers.remove(activity).pause().stop().destroy();
    }

    static Intent started(Activity from) {
        // A one-slot array lets the lambda store the intent it reads; each read consumes one
        // started intent from the queue.
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Waits until from starts an activity of this type, and starts it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = started(from);
        // Fails the test when from started a different activity than the one expected.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return type.cast(start(intent));
    }

    /** Every view on the screen whose text starts with text. */
    static View find(Activity activity, String text) {
        View found = find(activity.getWindow().getDecorView(), text);
        // The failure message lists the visible text of the whole window to show what was on
        // screen instead.
        if (found == null) fail("No \"" + text + "\" on " + screen(activity.getWindow().getDecorView()));
        return found;
    }

    private static View find(View view, String text) {
        // A view matches when its text starts with text, or when it is an EditText whose hint
        // starts with text; a missing hint becomes "null". Buttons are TextViews, so they match on
        // their label.
        if (view instanceof TextView && (((TextView) view).getText().toString().startsWith(text)
                || view instanceof EditText && String.valueOf(((EditText) view).getHint()).startsWith(text))) return view;
        // Depth-first search in child order; the first match wins.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        // Only the view's own visibility is checked; each visible text is followed by '|'.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            out.append(screen(((ViewGroup) view).getChildAt(i)));
        return out.toString();
    }

    static void click(Activity activity, String text) {
        View button = find(activity, text);
        // Views other than Buttons fail the test instead of being clicked.
        if (!(button instanceof Button)) fail(text + " is no button");
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog dialog() {
        // Takes the most recently shown dialog; the cast fails when that dialog is not an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user answers the open dialog. */
    static void press(int button) {
        // button is an AlertDialog button constant such as BUTTON_POSITIVE; the dialog must
        // already be showing.
        dialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The instance page in the app's WebView, played through its message port. */
    static final class Page {
        final WebViewActivity activity;
        final WebView web;
        RoboWebMessagePort port;

        Page(WebViewActivity activity) {
            this.activity = activity;
            // Relies on the activity's layout: the content view's first child holds the WebView as
            // its own first child.
            ViewGroup viewport = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            web = (WebView) viewport.getChildAt(0);
        }

        /** Opens the saved home from the launcher, with no Trusted Web Activity browser installed. */
        static Page home(String path) throws Exception {
            directory(row(HOME, "verified", "Sample Live", PUBKEY));
            saveHome(HOME);
            Activity browser = next(launch(), AccountBrowserActivity.class);
            Page page = new Page(next(browser, WebViewActivity.class));
            page.load("https://" + HOME + path, "[\"pay.example\"]");
            return page;
        }

        /** The page loads: its callbacks run, the bridge script answers, the port is handed over. */
        void load(String url, String providers) {
            // Page-load callbacks run before loadUrl; the looper is then idled so the activity
            // evaluates its script.
            shadowOf(web).performSuccessfulPageLoadClientCallbacks();
            web.loadUrl(url);
            shadowOf(Looper.getMainLooper()).idle();
            // providers stands in for the script's answer, a JSON array text such as
            // ["pay.example"].
            shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(providers);
            List<RoboWebMessagePort[]> ports = shadowOf(web).getCreatedPorts();
            // The second end of the newest port pair is kept as the page's side, so a later load
            // replaces it and older ports stay with anyone who holds them.
            port = ports.get(ports.size() - 1)[1];
        }

        /** Posts a request and returns the page's newest reply, or null when none came. */
        JSONObject send(JSONObject request) throws Exception {
            // Counting messages first lets reply tell a new reply apart from older ones.
            int before = port.getReceivedMessages().size();
            port.postMessage(new WebMessage(request.toString()));
            shadowOf(Looper.getMainLooper()).idle();
            return reply(before);
        }

        JSONObject reply(int after) throws Exception {
            List<String> replies = port.getReceivedMessages();
            // after is the message count taken before the action; with no new message this gives
            // null, which tests read as the request having opened a screen or dialog instead of
            // replying.
            return replies.size() > after ? new JSONObject(replies.get(replies.size() - 1)) : null;
        }
    }
}
