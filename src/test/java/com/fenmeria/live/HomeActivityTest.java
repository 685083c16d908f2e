package com.fenmeria.live;

import static com.fenmeria.live.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
    @After public void up() throws Exception { directory(); }

    private static Intent homeIntent(Activity from) {
        Intent intent = started(from);
        assertEquals(AccountBrowserActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test public void launcherShowsWelcomeAndOfficialButtonOpensIt() throws Exception {
        directory(row("instance.example", "verified", "LFL", PUBKEY));
        Activity home = launch();
        assertEquals("instance.example", ((TextView) home.findViewById(R.id.official_domain)).getText().toString());
        for (int id : new int[]{R.id.welcome_root, R.id.domain, R.id.check_domain, R.id.lookup_status})
            assertNotNull(home.findViewById(id));
        home.findViewById(R.id.use_official).performClick();
        Intent open = homeIntent(home);
        assertEquals("https://instance.example/live/?lfl_android_home=instance.example&lfl_android_app=live&lfl_launch=1",
                open.getDataString());
        assertEquals("instance.example", app().getSharedPreferences("HomeActivity", 0).getString("domain", ""));
        assertTrue(home.isFinishing());
    }

    @Test public void listedDomainIsConfirmedThenOpened() throws Exception {
        directory(row(HOME, "verified", "Sample Live", PUBKEY), row("other.example", "verified", "Other", PUBKEY));
        Activity home = launch();
        EditText field = home.findViewById(R.id.domain);
        field.setText(" HTTPS://Sample.Example/live/ ");
        field.onEditorAction(EditorInfo.IME_ACTION_GO);
        idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sample Live\nsample.example", shadowOf(dialog).getMessage().toString());
        assertEquals("sample.example", field.getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("sample.example", homeIntent(home).getData().getHost());
    }

    @Test public void unlistedMalformedAndUnreachableGetTheirMessages() throws Exception {
        directory(row("pending.example", "pending", "Pending", PUBKEY));
        Activity home = launch();
        EditText field = home.findViewById(R.id.domain);
        TextView status = home.findViewById(R.id.lookup_status);
        field.setText("not a domain");
        home.findViewById(R.id.check_domain).performClick();
        assertEquals("Enter a domain such as sample.example", field.getError().toString());
        field.setText("pending.example");
        home.findViewById(R.id.check_domain).performClick();
        idleUntil(() -> home.findViewById(R.id.check_domain).isEnabled());
        assertEquals("This domain is not listed as a verified LFL instance.", field.getError().toString());
        directoryDown();
        home.findViewById(R.id.check_domain).performClick();
        assertEquals("Checking the LFL Directory…", status.getText().toString());
        idleUntil(() -> home.findViewById(R.id.check_domain).isEnabled());
        assertEquals("The LFL Directory could not be reached. Try again.", status.getText().toString());
    }

    @Test public void savedHomeOpensWithEveryVerifiedOriginOfEveryPage() throws Exception {
        JSONObject[] rows = new JSONObject[230];
        for (int i = 0; i < rows.length; i++)
            rows[i] = row("i" + i + ".example", i % 3 == 0 ? "pending" : "verified", "I" + i,
                    i == 1 ? PUBKEY : i == 2 ? "not hex" : "");
        directory(rows);
        saveHome(HOME);
        Activity home = launch();
        find(home, "Opening your LFL home");
        Intent open = homeIntent(home);
        ArrayList<String> origins = open.getStringArrayListExtra("origins");
        assertEquals(153, origins.size());
        assertEquals(Arrays.asList("https://i1.example", "https://i2.example"), origins.subList(0, 2));
        assertTrue(origins.contains("https://i229.example"));
        Bundle owners = open.getBundleExtra("verifiedOwners");
        assertEquals(PUBKEY, owners.getString("https://i1.example"));
        assertEquals(1, owners.size());
    }

    @Test public void failedListingFallsBackToCachedThenBundledOrigins() throws Exception {
        directoryDown();
        saveHome(HOME);
        Intent bundled = homeIntent(launch());
        assertEquals(Arrays.asList("https://instance.example"), bundled.getStringArrayListExtra("origins"));
        directory(row(HOME, "verified", "Sample Live", PUBKEY));
        homeIntent(launch());
        directoryDown();
        Intent cached = homeIntent(launch());
        assertEquals(Arrays.asList("https://sample.example"), cached.getStringArrayListExtra("origins"));
        assertTrue(cached.getBundleExtra("verifiedOwners").isEmpty());
    }

    @Test public void changeHomeShortcutShowsWelcomeWithSavedDomain() throws Exception {
        saveHome(HOME);
        Intent shortcut = new Intent(HomeActivity.CHANGE).setClassName(app(), HomeActivity.class.getName());
        Activity home = start(shortcut);
        assertEquals(HOME, ((EditText) home.findViewById(R.id.domain)).getText().toString());
        assertNull(shadowOf(home).getNextStartedActivity());
    }
}
