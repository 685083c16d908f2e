/*
 * Decides which instance domain the app opens and hands off to AccountBrowserActivity. On creation
 * a saved domain is launched straight away unless the intent carries the CHANGE action; otherwise
 * the welcome screen offers the built-in domain or a typed one. A typed domain is normalized by
 * domain() and checked against the directory search before the user confirms it. launch pages
 * through the directory on a background thread to collect verified origins and owner keys, falls
 * back to stored or bundled origins on any failure, then starts the browser. The shared generation
 * counter lets each background result act only if no newer request started since.
 */
package com.fenmeria.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Resumes the saved home or requires this install to choose one. */
public final class HomeActivity extends Activity {
    /**
     * Built-in domain: choosing it skips the directory check in lookup().
     */
    static final String OFFICIAL = "instance.example";
    /**
     * Intent action that forces the welcome screen even when a domain is saved, so the user can
     * change it.
     */
    static final String CHANGE = "com.fenmeria.live.CHANGE_HOME";
    private EditText field;
    private TextView status;
    private Button check;
    /**
     * Bumped by every lookup, save and launch; background threads capture it and drop their result
     * if it has moved on, which cancels stale work without interrupting threads.
     */
    private int generation;

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        String saved = getPreferences(MODE_PRIVATE).getString("domain", "");
        // An empty saved value, the preference default, means no home has been chosen yet.
        if (!saved.isEmpty() && !CHANGE.equals(getIntent().getAction())) {
            setContentView(R.layout.launch);
            launch(saved);
            return;
        }
        setContentView(R.layout.welcome);
        // From API 30 the window draws edge to edge, so the root pads itself by system bar, cutout
        // and keyboard insets to keep the form visible.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            View root = findViewById(R.id.welcome_root);
            root.setOnApplyWindowInsetsListener((v, windowInsets) -> {
                Insets i = windowInsets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout()
                        | WindowInsets.Type.ime());
                v.setPadding(i.left, i.top, i.right, i.bottom);
                return windowInsets;
            });
            root.requestApplyInsets();
        }
        ((TextView) findViewById(R.id.official_domain)).setText(OFFICIAL);
        findViewById(R.id.use_official).setOnClickListener(v -> saveAndOpen(OFFICIAL));
        field = findViewById(R.id.domain);
        // Prefills a previously saved custom domain; the built-in one is shown on its own button
        // instead.
        if (!saved.equals(OFFICIAL)) field.setText(saved);
        status = findViewById(R.id.lookup_status);
        check = findViewById(R.id.check_domain); check.setOnClickListener(v -> lookup());
        // Keyboard Go acts like Check but is still consumed while a check runs, so repeated
        // presses can't start parallel lookups.
        field.setOnEditorActionListener((view, action, event) -> {
            if (action != EditorInfo.IME_ACTION_GO) return false;
            if (check.isEnabled()) lookup();
            return true;
        });
    }

    static String domain(String raw) {
        String d = raw.trim().toLowerCase(Locale.ROOT);
        if (d.startsWith("https://")) d = d.substring(8);
        if (d.endsWith("/live/")) d = d.substring(0, d.length() - 6);
        else if (d.endsWith("/")) d = d.substring(0, d.length() - 1);
        // The pattern leaves the last label unbounded, hence the separate 63-character check on
        // the text after the final dot.
        if (d.length() > 253 || !d.matches("(?:[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?\\.)+[a-z][a-z0-9-]*")
                || d.substring(d.lastIndexOf('.') + 1).length() > 63) throw new IllegalArgumentException();
        return d;
    }

    /**
     * Validates the field, then asks the directory on a background thread whether the domain is
     * verified; the UI callback shows a confirm dialog naming the owner, or an error, unless a
     * newer generation or the activity ending has made it stale.
     */
    private void lookup() {
        final String d;
        try { d = domain(field.getText().toString()); } catch (IllegalArgumentException e) {
            field.setError("Enter a domain such as sample.example"); return;
        }
        // The built-in domain needs no directory check.
        if (d.equals(OFFICIAL)) { saveAndOpen(d); return; }
        final int id = ++generation;
        // Check stays disabled until the matching callback re-enables it, so lookups don't
        // overlap.
        check.setEnabled(false); status.setText("Checking the LFL Directory…");
        new Thread(() -> {
            try {
                String owner = verifiedName(d);
                runOnUiThread(() -> {
                    if (id != generation || isFinishing() || isDestroyed()) return;
                    check.setEnabled(true); status.setText("");
                    if (owner == null) { field.setError("This domain is not listed as a verified LFL instance."); return; }
                    // Shows the normalized form so the user confirms exactly what will be saved;
                    // skipped when the field already matches apart from case and surrounding
                    // spaces.
                    if (!field.getText().toString().trim().equalsIgnoreCase(d)) field.setText(d);
                    new AlertDialog.Builder(this).setTitle("Use this instance as Home?")
                            .setMessage(owner + "\n" + d).setNegativeButton("Cancel", null)
                            .setPositiveButton("Use as Home", (dialog, which) -> saveAndOpen(d)).show();
                });
            } catch (Exception e) {
                runOnUiThread(() -> { if (id == generation && !isFinishing() && !isDestroyed()) {
                    check.setEnabled(true);
                    status.setText("The LFL Directory could not be reached. Try again.");
                } });
            }
        }).start();
    }

    /**
     * Returns a display name for the first row whose domain matches exactly and whose status is
     * verified, or null if none does. A verified row without a profile gets a generic label, and a
     * profile without display_name falls back to the domain. The query is not URL-encoded;
     * domain() has already limited it to letters, digits, hyphens and dots.
     */
    private static String verifiedName(String domain) throws Exception {
        JSONArray rows = directoryPage("q=" + domain).getJSONArray("instances");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (domain.equals(row.optString("domain")) && "verified".equals(row.optString("status"))) {
                JSONObject profile = row.optJSONObject("profile");
                return profile == null ? "Verified LFL instance" : profile.optString("display_name", domain);
            }
        }
        return null;
    }

    /**
     * Fetches one directory response over HTTPS with redirects disabled and 3.5-second connect and
     * read timeouts. A status other than 200, a body over 256 KiB, ok false or an unexpected
     * schema tag all throw, so callers get either a checked JSON object or an exception.
     */
    private static JSONObject directoryPage(String query) throws Exception {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(
                "https://directory.example/directory/list.php?" + query).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(3500); connection.setReadTimeout(3500);
        try (InputStream input = connection.getResponseCode() == HttpsURLConnection.HTTP_OK
                ? connection.getInputStream() : null) {
            if (input == null) throw new IOException();
            try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096]; int read;
                while ((read = input.read(buffer)) != -1) {
                    // Checked before writing, so the buffer never grows past 256 * 1024 = 262144
                    // bytes.
                    if (output.size() + read > 256 * 1024) throw new IOException();
                    output.write(buffer, 0, read);
                }
                JSONObject json = new JSONObject(output.toString("UTF-8"));
                if (!json.getBoolean("ok") || !"lfl-directory-v2".equals(json.getString("schema")))
                    throw new IOException();
                return json;
            }
        } finally { connection.disconnect(); }
    }

    /**
     * Bumps generation first so a pending lookup callback is discarded, then persists the domain;
     * launch bumps it again for its own request.
     */
    private void saveAndOpen(String domain) {
        generation++;
        getPreferences(MODE_PRIVATE).edit().putString("domain", domain).apply();
        launch(domain);
    }

    /**
     * Reads the directory in pages of 100 to build the verified origin list plus a Bundle mapping
     * each origin to its owner key, then on the UI thread opens the home's /live/ URL in
     * AccountBrowserActivity and finishes this activity.
     */
    private void launch(String domain) {
        final int id = ++generation;
        // check is null when onCreate launched directly without inflating the welcome layout.
        if (check != null) check.setEnabled(false);
        new Thread(() -> {
            LinkedHashSet<String> origins = new LinkedHashSet<>();
            Bundle verifiedOwners = new Bundle();
            try {
                int offset = 0;
                while (true) {
                    JSONObject json = directoryPage("limit=100&offset=" + offset);
                    JSONArray rows = json.getJSONArray("instances");
                    // The echoed offset must equal the requested one, so a misaligned page aborts
                    // instead of skipping or repeating rows.
                    if (json.getJSONObject("query").getInt("offset") != offset) throw new IOException();
                    for (int i = 0; i < rows.length(); i++) {
                        JSONObject row = rows.getJSONObject(i);
                        String rowDomain = row.optString("domain");
                        if ("verified".equals(row.optString("status"))) try {
                            // Keeps only rows whose domain is already in normalized form; if
                            // domain() changes the value or throws, the row is dropped.
                            if (rowDomain.equals(domain(rowDomain))) {
                                String origin = "https://" + rowDomain;
                                origins.add(origin);
                                String owner = row.optString("pubkey_hex");
                                // An origin is trusted even without a key; a key is recorded only
                                // when it is exactly 64 lowercase hex digits.
                                if (owner.matches("[0-9a-f]{64}"))
                                    verifiedOwners.putString(origin, owner);
                            }
                        } catch (IllegalArgumentException ignored) {}
                    }
                    if (!json.getBoolean("has_more")) {
                        // The origin set is saved only after the last page, so a partial listing
                        // never replaces the stored one.
                        getPreferences(MODE_PRIVATE).edit().putStringSet("origins", origins).apply();
                        break;
                    }
                    offset += rows.length();
                    // Aborts on an empty page that still claims more, or once offset reaches 1000
                    // (ten full pages of 100), so a directory that keeps reporting more cannot
                    // hold the thread forever.
                    if (rows.length() == 0 || offset >= 1000) throw new IOException();
                }
            } catch (Exception ignored) {
                // On any failure the owner keys are discarded entirely, and origins fall back to
                // the last saved set or, when none was saved, the bundled resource list.
                verifiedOwners.clear();
                origins.clear();
                origins.addAll(getPreferences(MODE_PRIVATE).getStringSet("origins",
                        new LinkedHashSet<>(Arrays.asList(
                                getResources().getStringArray(R.array.additional_trusted_origins)))));
            }
            // Copied into an ArrayList because putStringArrayListExtra needs one.
            ArrayList<String> closure = new ArrayList<>(origins);
            runOnUiThread(() -> {
                if (id != generation || isDestroyed() || isFinishing()) return;
                Uri target = new Uri.Builder().scheme("https").authority(domain).path("/live/")
                        .appendQueryParameter("lfl_android_home", domain)
                        .appendQueryParameter("lfl_android_app", "live")
                        .appendQueryParameter("lfl_launch", "1").build();
                startActivity(new Intent(this, AccountBrowserActivity.class).setAction(Intent.ACTION_VIEW)
                        .setData(target).putStringArrayListExtra("origins", closure)
                        .putExtra("verifiedOwners", verifiedOwners));
                finish();
            });
        }).start();
    }
}
