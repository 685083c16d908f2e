package com.fenmeria.live;

import static com.fenmeria.live.Events.*;
import static com.fenmeria.live.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBrowser;

@RunWith(RobolectricTestRunner.class)
public class AccountBrowserActivityTest {
    /** The page in the browser opens the account screen and sends its request after the greeting. */
    private static AccountActivity request(StandInBrowser browser, JSONObject request) throws Exception {
        Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse("lfl-account://open?host=" + HOME + "&id=" + request.getString("id")));
        open.setComponent(open.resolveActivity(app().getPackageManager()));
        AccountActivity account = (AccountActivity) start(open);
        idleUntil(() -> !browser.page.isEmpty());
        JSONObject hello = new JSONObject(browser.page.remove(browser.page.size() - 1));
        assertTrue(hello.getBoolean("hello"));
        browser.fromPage(request.put("handshake", hello.getString("handshake")).toString());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return account;
    }

    @Test public void homeOpensInTheBrowserAndTheAccountScreenSignsOverItsChannel() throws Exception {
        StandInBrowser browser = StandInBrowser.install(app());
        new DeviceAccount(app()).save(DeviceAccount.keyFromNsec(NSEC), "Me");
        directory(row(HOME, "verified", "Sample Live", PUBKEY));
        saveHome(HOME);
        Activity host = next(launch(), AccountBrowserActivity.class);
        Intent twa = started(host);
        assertEquals(StandInBrowser.PACKAGE, twa.getPackage());
        assertEquals("1", twa.getData().getQueryParameter("lfl_device_account"));
        assertTrue(twa.getStringArrayListExtra(TrustedWebActivityIntentBuilder.EXTRA_ADDITIONAL_TRUSTED_ORIGINS)
                .contains("https://" + HOME));

        AccountActivity account = request(browser, Events.request("sign", event(1, "Hello"), PUBKEY));
        click(account, "Post as Me");
        JSONObject reply = new JSONObject(browser.page.get(browser.page.size() - 1));
        assertEquals(1, reply.getInt("lflAccount"));
        assertEquals("Hello", valid(reply.getJSONObject("signed")).getString("content"));

        // A room comment remembered for this session is signed at once the next time.
        JSONObject comment = event(1311, "Nice", new String[]{"a", "30311:" + PAGE_ID + PAGE_ID + ":room"});
        account = request(browser, Events.request("sign", comment, PUBKEY));
        ((CheckBox) find(account, "Send future comments in this room without asking this session")).setChecked(true);
        click(account, "Post as Me");
        String grant = new JSONObject(browser.page.get(browser.page.size() - 1)).getString("chatGrant");
        request(browser, Events.request("sign", comment, PUBKEY).put("chatGrant", grant));
        assertEquals("Nice", new JSONObject(browser.page.get(browser.page.size() - 1)).getJSONObject("signed").getString("content"));
    }
}
