package com.fenmeria.live;

import static com.fenmeria.live.Events.*;
import static com.fenmeria.live.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WalletPlay.class)
public class AndroidSignerTest {
    private static final String SIGNER = "standin.signer";

    /** Installs a signer app that handles nostrsigner: intents. */
    private static void installSigner() {
        ComponentName signer = new ComponentName(SIGNER, SIGNER + ".Sign");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("nostrsigner");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(signer);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(signer, filter);
    }

    /** The signer app's request: the newest activity started for a result. */
    private static ShadowActivity.IntentForResult asked(Page page) {
        ShadowActivity.IntentForResult asked = shadowOf(page.activity).getNextStartedActivityForResult();
        while (asked.requestCode < 0) asked = shadowOf(page.activity).getNextStartedActivityForResult();
        return asked;
    }

    /** The signer app answers; returns the page's reply. */
    private static JSONObject answer(Page page, ShadowActivity.IntentForResult asked, int code, Intent data) throws Exception {
        int before = page.port.getReceivedMessages().size();
        shadowOf(page.activity).callOnActivityResult(code, data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
        return page.reply(before);
    }

    private static JSONObject connect(Page page) throws Exception {
        assertNull(page.send(new JSONObject().put("id", PAGE_ID).put("op", "externalKey")));
        ShadowActivity.IntentForResult asked = asked(page);
        assertEquals("get_public_key", asked.intent.getStringExtra("type"));
        assertEquals("nostrsigner", asked.intent.getData().getScheme());
        return answer(page, asked, asked.requestCode, new Intent().putExtra("result", PUBKEY).putExtra("package", SIGNER));
    }

    @Test public void externalKeyBindsTheSignerThenExternalSignIsVerified() throws Exception {
        Page page = Page.home("/live/");
        assertEquals("No signer app is installed.", page.send(new JSONObject().put("id", PAGE_ID).put("op", "externalKey")).getString("error"));
        installSigner();
        assertEquals(PUBKEY, connect(page).getString("pubkey"));
        JSONObject note = event(1, "From the signer app");
        assertNull(page.send(request("externalSign", note, PUBKEY)));
        ShadowActivity.IntentForResult asked = asked(page);
        assertEquals(SIGNER, asked.intent.getPackage());
        assertEquals("sign_event", asked.intent.getStringExtra("type"));
        JSONObject draft = new JSONObject(asked.intent.getData().getSchemeSpecificPart());
        String sig = new AccountEvent(draft, "https://" + HOME).sign(DeviceAccount.unhex(SECRET)).getString("sig");
        assertEquals("Another request is open.", page.send(request("sign", note, PUBKEY)).getString("error"));
        assertNull(answer(page, asked, asked.requestCode + 1, new Intent().putExtra("result", sig)));
        JSONObject signed = answer(page, asked, asked.requestCode, new Intent().putExtra("result", sig));
        assertEquals("From the signer app", valid(signed.getJSONObject("signed")).getString("content"));
        assertTrue(page.send(request("walletStatus", null, PUBKEY)).has("connected"));
    }

    @Test public void refusalsAndAnswersOfAnotherKeyAreErrors() throws Exception {
        Page page = Page.home("/live/");
        installSigner();
        connect(page);
        JSONObject note = event(1, "Mine");
        page.send(request("externalSign", note, PUBKEY));
        ShadowActivity.IntentForResult asked = asked(page);
        assertEquals("The signer app declined the request.", answer(page, asked, asked.requestCode, null).getString("error"));
        page.send(request("externalSign", note, PUBKEY));
        asked = asked(page);
        String other = new AccountEvent(note, "https://" + HOME).sign(DeviceAccount.random32()).getString("sig");
        assertEquals("The signer app's answer could not be verified.",
                answer(page, asked, asked.requestCode, new Intent().putExtra("result", other)).getString("error"));
        assertEquals("Connect your signer app first.", page.send(request("externalSign", note, SECRET)).getString("error"));
    }

    @Test public void externalMutesAreVerifiedThenDecryptedBySigner() throws Exception {
        Page page = Page.home("/live/");
        installSigner();
        connect(page);
        JSONObject list = event(10000, "sealed?iv=abc").put("pubkey", PUBKEY);
        assertNull(page.send(request("externalMutes", list, PUBKEY)));
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        WalletPlay.finish("{\"ok\":true}");
        ShadowActivity.IntentForResult asked = asked(page);
        assertEquals("nip04_decrypt", asked.intent.getStringExtra("type"));
        assertEquals("sealed?iv=abc", asked.intent.getData().getSchemeSpecificPart());
        JSONObject mutes = answer(page, asked, asked.requestCode, new Intent().putExtra("result", "[[\"t\",\"spoilers\"]]"));
        assertTrue(mutes.getBoolean("ok"));
        assertEquals("spoilers", mutes.getJSONArray("items").getJSONArray(0).getString(1));
    }
}
