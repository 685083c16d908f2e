/*
 * Tests WebViewActivity from the page's side: every test opens the saved home with Page.home,
 * posts JSON requests through the page port and then checks either the direct reply or the
 * AccountActivity or dialog the request opens. Replies that follow a screen are read by counting
 * port messages before a tap or dialog press and taking the newest one after it. Grants and
 * sessions returned in earlier replies are put into later requests to show when the screen is
 * skipped. Wallet and mute-list answers, which no script computes here, come from
 * WalletPlay.finish. The tests also cover navigation, file picking, fullscreen, the microphone,
 * the voice room service and the request guards.
 */
package com.fenmeria.live;

import static com.fenmeria.live.Events.*;
import static com.fenmeria.live.Play.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = WalletPlay.class)
public class WebViewActivityTest {
    /**
     * A client tag value reused by the presence and pinned-list events below.
     */
    private static final String CLIENT = "31990:f9f64238b262b1bcc39356b377acc9b17ede1d57ad949ee7f9dd1ef6b74f892d:lfl";
    /**
     * Two copies of PAGE_ID joined, used wherever a request needs a hex id or a second public key.
     */
    private static final String HEX = PAGE_ID + PAGE_ID;

    /** The page asks, and the account screen opens for the user. */
    static AccountActivity screen(Page page, JSONObject request) throws Exception {
        // A request that needs the user gets no immediate reply; the test then waits for the
        // account screen it starts.
        assertNull(page.send(request));
        return next(page.activity, AccountActivity.class);
    }

    /** The user taps a button on the account screen; returns the page's reply. */
    static JSONObject tap(Page page, AccountActivity account, String button) throws Exception {
        // Messages are counted before the click, so only a reply caused by this tap is returned.
        int before = page.port.getReceivedMessages().size();
        click(account, button);
        return page.reply(before);
    }

    /** Signs in from the page with the typed nsec, remembered on the device. */
    static JSONObject signIn(Page page) throws Exception {
        // The remember box is ticked, so the key is saved on the device; the login reply carries
        // the presenceGrant that later tests attach.
        AccountActivity account = screen(page, login(HOME));
        ((EditText) find(account, "nsec private key")).setText(NSEC);
        ((CheckBox) find(account, "Remember this account")).setChecked(true);
        return tap(page, account, "Sign in");
    }


    @Test public void signInThenPostWithSavedKeyThenWithPostingGrant() throws Exception {
        Page page = Page.home("/live/");
        JSONObject login = signIn(page);
        assertEquals(PUBKEY, valid(login.getJSONObject("signed")).getString("pubkey"));
        assertEquals(PUBKEY, new DeviceAccount(app()).savedPublicKey());
        assertTrue(login.has("presenceGrant"));
        // The first note opens the account screen; the reply it gives carries a postingGrant.
        JSONObject signed = tap(page, screen(page, request("sign", event(1, "Hello"), PUBKEY)), "Post as ");
        assertEquals("Hello", valid(signed.getJSONObject("signed")).getString("content"));
        // With that grant attached, the same kind of request is signed straight away, and the next
        // assertion shows no screen was started.
        JSONObject again = request("sign", event(1, "Again"), PUBKEY).put("postingGrant", signed.getString("postingGrant"));
        assertEquals("Again", page.send(again).getJSONObject("signed").getString("content"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        // The grant holds for its origin and key alone.
        assertFalse(new DeviceAccount(app()).permitsPosting("https://other.example", PUBKEY, "", signed.getString("postingGrant")));
        assertFalse(new DeviceAccount(app()).permitsPosting("https://" + HOME, OTHER, "", signed.getString("postingGrant")));
        // A room comment remembered on this device is signed at once in its room alone.
        String room = "30311:" + HEX + ":room";
        String chat = new DeviceAccount(app()).rememberChat("https://" + HOME, PUBKEY, room);
        JSONObject comment = request("sign", event(1311, "Hi", new String[]{"a", room}), PUBKEY).put("chatGrant", chat);
        assertEquals("Hi", valid(page.send(comment).getJSONObject("signed")).getString("content"));
        // Appending "2" gives a different room address, so the chat grant no longer covers it and
        // screen asserts that the account screen opens instead.
        JSONObject elsewhere = event(1311, "Hi", new String[]{"a", room + "2"});
        screen(page, request("sign", elsewhere, PUBKEY).put("chatGrant", chat));
    }

    @Test public void typedKeyForThisSessionOnlySignsUntilTheAppCloses() throws Exception {
        Page page = Page.home("/live/");
        AccountActivity account = screen(page, login(HOME));
        ((EditText) find(account, "nsec private key")).setText("nsec1notakey");
        click(account, "Sign in");
        assertTrue(((EditText) find(account, "nsec private key")).getError().length() > 0);
        ((EditText) find(account, "nsec private key")).setText(NSEC);
        JSONObject login = tap(page, account, "Sign in");
        String session = login.getString("session");
        // The remember box was left unticked, so nothing is saved and only the session token can
        // sign.
        assertEquals("", new DeviceAccount(app()).savedPublicKey());
        JSONObject zap = event(9734, "", new String[]{"p", PUBKEY}, new String[]{"amount", "21000"});
        // Passing the session lets this request be signed without a screen.
        JSONObject signed = page.send(request("sign", zap, PUBKEY).put("session", session));
        assertEquals(9734, valid(signed.getJSONObject("signed")).getInt("kind"));
        AccountActivity manage = screen(page, request("manage", null, PUBKEY).put("session", session));
        assertTrue(tap(page, manage, "Remember this account on this device").getBoolean("saved"));
        assertEquals(PUBKEY, new DeviceAccount(app()).savedPublicKey());
        // Destroying the activity ends the session, so the token is no longer found afterwards.
        destroy(page.activity);
        assertNull(DeviceAccount.session("https://" + HOME, session));
    }

    @Test public void anotherKeyIsReconnectedForTheSessionAndCancelReplies() throws Exception {
        Page page = Page.home("/live/");
        signIn(page);
        // Asking to sign as OTHER while PUBKEY is signed in opens the reconnect screen.
        AccountActivity account = screen(page, request("sign", event(1, "Other"), OTHER));
        assertEquals("Reconnect your signing key", account.getTitle().toString());
        ((EditText) find(account, "nsec private key")).setText(NSEC);
        click(account, "Reconnect and publish note");
        // NSEC signs as PUBKEY, not OTHER, so the reconnect is refused with this error.
        assertEquals("The key belongs to a different account.", ((EditText) find(account, "nsec private key")).getError().toString());
        ((EditText) find(account, "nsec private key")).setText(OTHER_NSEC);
        JSONObject signed = tap(page, account, "Reconnect and publish note");
        assertEquals(OTHER, valid(signed.getJSONObject("signed")).getString("pubkey"));
        // The reconnected key is held as a session for this origin.
        assertNotNull(DeviceAccount.session("https://" + HOME, signed.getString("session")));
        account = screen(page, login(HOME));
        click(account, "Use another account");
        assertEquals("Use my Nostr key", account.getTitle().toString());
        // Cancel still replies to the page, with the error text "Cancelled.".
        assertEquals("Cancelled.", tap(page, account, "Cancel").getString("error"));
    }

    @Test public void zapInvoicesRememberedOnDeviceAndZapsForTheSignedInAccount() throws Exception {
        Page page = Page.home("/live/");
        JSONObject login = signIn(page);
        JSONObject zap = event(9734, "Great show", new String[]{"p", PUBKEY}, new String[]{"amount", "21000"});
        AccountActivity account = screen(page, request("sign", zap, PUBKEY).put("recipientName", "Alice"));
        // The amount tag "21000" is shown as 21 sats, next to the recipientName sent with the
        // request.
        assertTrue(find(account, "21 sats to Alice").isShown());
        ((CheckBox) find(account, "Create future zap invoices on sample.example without asking again on this device")).setChecked(true);
        String grant = tap(page, account, "Create invoice as ").getString("savedInvoiceGrant");
        // Both a saved invoice grant and the login's presenceGrant let the same request be signed
        // without a screen.
        assertNotNull(page.send(request("sign", zap, PUBKEY).put("savedInvoiceGrant", grant)).getJSONObject("signed"));
        assertNotNull(page.send(request("sign", zap, PUBKEY).put("presenceGrant", login.getString("presenceGrant"))).getJSONObject("signed"));
        // A reply asked for outside routine posting offers the session's reply grant.
        JSONObject reply = event(1111, "Agreed", new String[]{"e", HEX});
        // Sent as a "login" request, the reply event opens a screen that offers a reply grant for
        // the session.
        account = screen(page, request("login", reply, PUBKEY));
        ((CheckBox) find(account, "Send future note replies on sample.example without asking this session")).setChecked(true);
        String replyGrant = tap(page, account, "Post as ").getString("replyGrant");
        assertEquals("Agreed", page.send(request("sign", reply, PUBKEY).put("replyGrant", replyGrant)).getJSONObject("signed").getString("content"));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
    }

    @Test public void manageSavesTheSigningKeyThenForgetsIt() throws Exception {
        Page page = Page.home("/live/");
        AccountActivity account = screen(page, request("manage", null, PUBKEY));
        // The manage screen first needs this button to show the key field and the Save account
        // button.
        click(account, "Save my signing key on this device");
        ((EditText) find(account, "nsec private key")).setText(NSEC);
        assertTrue(tap(page, account, "Save account").getBoolean("saved"));
        assertEquals(PUBKEY, new DeviceAccount(app()).savedPublicKey());
        // A presence grant made before forgetting, used to check that forgetting also revokes it.
        String grant = new DeviceAccount(app()).rememberPresence("https://" + HOME, PUBKEY);
        account = screen(page, request("manage", null, PUBKEY));
        click(account, "Forget saved account");
        int before = page.port.getReceivedMessages().size();
        // Forgetting asks for confirmation; the reply only arrives once the positive button is
        // pressed.
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(page.reply(before).getBoolean("forgotten"));
        assertEquals("", new DeviceAccount(app()).savedPublicKey());
        assertFalse(new DeviceAccount(app()).permitsPresence("https://" + HOME, PUBKEY, grant));
    }

    @Test public void presenceConnectAndOwnerMediaAreSigned() throws Exception {
        Page page = Page.home("/live/");
        JSONObject login = signIn(page);
        long now = System.currentTimeMillis() / 1000;
        JSONObject presence = event(10312, "", new String[]{"a", "30311:" + HEX + ":room", "", "root"},
                new String[]{"lfl_joined_at", Long.toString(now - 5)},
                new String[]{"client", "LFL", CLIENT, "wss://relay.fenmeria.com"});
        JSONObject reply = page.send(request("viewerPresence", presence, PUBKEY));
        // Without the presenceGrant from sign-in, presence is refused with an error instead of
        // opening a screen.
        assertEquals("Viewer presence requires a device sign-in on this instance.", reply.getString("error"));
        reply = page.send(request("viewerPresence", presence, PUBKEY).put("presenceGrant", login.getString("presenceGrant")));
        assertEquals(10312, valid(reply.getJSONObject("signed")).getInt("kind"));
        assertEquals("Share viewer presence", new AccountEvent(presence, "https://" + HOME, "viewerPresence").action());

        JSONObject connect = event(30078, "", new String[]{"d", "lfl-connect-v0:request:" + PAGE_ID},
                new String[]{"lfl-connect", "request", "lfl-connect-v0"}, new String[]{"p", HEX},
                new String[]{"e", HEX, "", "payment"}, new String[]{"amount", "21000"},
                new String[]{"lfl-connect-expires", Long.toString(now + 14 * 86_400L)});
        // On /live/ a connect event gets no reply and starts no screen; the same request opens the
        // account screen once the profile page is loaded.
        assertNull(page.send(request("connectEvent", connect, PUBKEY)));
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        page.load("https://" + HOME + "/live/profile/", "[]");
        AccountActivity account = screen(page, request("connectEvent", connect, PUBKEY));
        assertEquals("Connect · request · sample.example", account.getTitle().toString());
        assertEquals(30078, valid(tap(page, account, "Post as ").getJSONObject("signed")).getInt("kind"));

        JSONObject pinned = event(30005, "", new String[]{"d", "lfl-favourites"}, new String[]{"title", "LFL Favourites"},
                new String[]{"client", "LFL", CLIENT, "wss://relay.fenmeria.com"}, new String[]{"e", HEX});
        // ownerMedia is refused with an error on /live/ and is accepted after the notepad media
        // page loads.
        assertEquals("Invalid account request for this page.", page.send(request("ownerMedia", pinned, PUBKEY)).getString("error"));
        page.load("https://" + HOME + "/live/notepad/media/", "[]");
        account = screen(page, request("ownerMedia", pinned, PUBKEY));
        // The summary counts the one e tag of the pinned list.
        assertTrue(find(account, "Pinned items after saving: 1").isShown());
        assertEquals(30005, valid(tap(page, account, "Save as ").getJSONObject("signed")).getInt("kind"));
        JSONObject recording = event(27237, "Authorize LFL Backend Control metadata update",
                new String[]{"service", "https://rec.example/hook"}, new String[]{"t", "lfl-backend-control"},
                new String[]{"operation", "update_recording"}, new String[]{"a", "30311:" + HEX + ":show"},
                new String[]{"payload", HEX});
        // Adds an expiration tag seven days, 604,800 seconds, after the event's created_at.
        recording.getJSONArray("tags").put(new org.json.JSONArray().put("expiration").put(Long.toString(recording.getLong("created_at") + 604_800)));
        account = screen(page, request("ownerMedia", recording, PUBKEY));
        // The summary is built from the operation, the d part of the a tag and the service tag.
        assertTrue(find(account, "Update the recording link for stream show on https://rec.example/hook").isShown());
        assertEquals(27237, valid(tap(page, account, "Save as ").getJSONObject("signed")).getInt("kind"));
    }

    @Test public void backendReadDayBoostAndCheckout() throws Exception {
        Page page = Page.home("/live/admin/");
        signIn(page);
        JSONObject read = event(27235, "", new String[]{"u", "https://pay.example/api/v1/account"}, new String[]{"method", "GET"});
        // The read goes to pay.example, the provider given when Page.home loaded the admin page,
        // so it is signed directly.
        assertEquals(27235, valid(page.send(request("backendRead", read, PUBKEY)).getJSONObject("signed")).getInt("kind"));
        JSONObject unknown = event(27235, "", new String[]{"u", "https://other.example/api/v1/account"}, new String[]{"method", "GET"});
        assertEquals("Unknown instance backend.", page.send(request("backendRead", unknown, PUBKEY)).getString("error"));
        // Using HEX as the pubkey, which is not the signed-in account, is refused.
        assertTrue(page.send(request("backendRead", read, HEX)).getString("error").startsWith("Backend reads require"));

        // Reloading with "[]" gives the page no providers for the day boost and checkout requests
        // that follow.
        page.load("https://" + HOME + "/live/", "[]");
        JSONObject body = new JSONObject().put("request_token", HEX).put("pubkey", PUBKEY).put("days", 3);
        JSONObject boost = event(27235, body.toString(),
                new String[]{"u", "https://engine.fenmeria.com/streamdays/api/day-boost.php"}, new String[]{"method", "POST"});
        assertNull(page.send(request("dayBoost", boost, PUBKEY)));
        // The dialog takes the days value, 3, from the JSON in the event content.
        assertEquals("Use your Nostr profile to request 3 Stream Days for sample.example?", shadowOf(dialog()).getMessage().toString());
        int before = page.port.getReceivedMessages().size();
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(27235, valid(page.reply(before).getJSONObject("signed")).getInt("kind"));
        // A second identical request opens the dialog again, and the negative button replies
        // "Cancelled.".
        assertNull(page.send(request("dayBoost", boost, PUBKEY)));
        before = page.port.getReceivedMessages().size();
        press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Cancelled.", page.reply(before).getString("error"));

        // Checkout replies at once with opened and shows its own dialog.
        assertTrue(page.send(request("dayCheckout", boost, PUBKEY)).getBoolean("opened"));
        assertEquals("Stream Days checkout", shadowOf(dialog()).getTitle().toString());
    }

    @Test public void walletConnectBalanceAndPayNote() throws Exception {
        Page page = Page.home("/live/");
        signIn(page);
        assertFalse(page.send(request("walletStatus", null, PUBKEY)).getBoolean("connected"));
        AccountActivity account = screen(page, request("manage", null, PUBKEY));
        // The first click shows the connection field; the second submits the typed text, and the
        // reply waits for the wallet runtime's answer.
        click(account, "Connect wallet");
        ((EditText) find(account, "nostr+walletconnect://")).setText("nostr+walletconnect://" + HEX + "?relay=wss://relay.example&secret=" + HEX);
        click(account, "Connect wallet");
        int before = page.port.getReceivedMessages().size();
        WalletPlay.finish("{\"ok\":true}");
        assertEquals("connected", page.reply(before).getString("walletState"));
        assertTrue(page.send(request("walletStatus", null, PUBKEY)).getBoolean("connected"));

        account = screen(page, request("manage", null, PUBKEY));
        // The manage screen fetches the balance itself; 1,234,567 msats shows as 1,234.567 sats.
        WalletPlay.finish("{\"ok\":true,\"msats\":1234567}");
        assertTrue(find(account, "Wallet balance · 1,234.567 sats").isShown());
        click(account, "Refresh balance");
        // A denied answer shows a message in place of the balance.
        WalletPlay.finish("{\"denied\":true}");
        assertTrue(find(account, "Wallet balance · This wallet connection does not allow balance checks.").isShown());
        assertEquals("disconnected", tap(page, account, "Disconnect wallet").getString("walletState"));
        assertFalse(page.send(request("walletStatus", null, PUBKEY)).getBoolean("connected"));
        account = screen(page, request("manage", null, PUBKEY));
        // Connecting again before the payment steps, after the disconnect above.
        click(account, "Connect wallet");
        ((EditText) find(account, "nostr+walletconnect://")).setText("nostr+walletconnect://" + HEX + "?relay=wss://relay.example&secret=" + HEX);
        click(account, "Connect wallet");
        WalletPlay.finish("{\"ok\":true}");

        JSONObject invoice = new JSONObject().put("invoice", "lnbc210n1example").put("recipient", "Alice");
        account = screen(page, request("payNote", invoice, PUBKEY));
        // The first answer gives the invoice's hash and amount, which the confirm text then shows.
        WalletPlay.finish("{\"hash\":\"" + HEX + "\",\"sats\":\"21\"}");
        assertTrue(find(account, "https://sample.example\n\nPay 21 sats to Alice?").isShown());
        click(account, "Pay 21 sats");
        before = page.port.getReceivedMessages().size();
        WalletPlay.finish("{\"ok\":true}");
        assertEquals("paid", page.reply(before).getString("walletState"));
        // A second payNote for the same invoice replies "paid" right after the wallet's answer,
        // with no click.
        account = screen(page, request("payNote", invoice, PUBKEY));
        before = page.port.getReceivedMessages().size();
        WalletPlay.finish("{\"hash\":\"" + HEX + "\",\"sats\":\"21\"}");
        assertEquals("paid", page.reply(before).getString("walletState"));
    }

    @Test public void readMutesAsksConsentOnce() throws Exception {
        Page page = Page.home("/live/");
        String grant = signIn(page).getString("presenceGrant");
        JSONObject list = event(10000, "sealed").put("pubkey", PUBKEY);
        // The first read opens a consent dialog and gives no direct reply.
        assertNull(page.send(request("readMutes", list, PUBKEY).put("presenceGrant", grant)));
        assertEquals("Read your private mute list?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        int before = page.port.getReceivedMessages().size();
        // After consent, the items array from the answer is passed on to the page as it is.
        WalletPlay.finish("{\"ok\":true,\"items\":[[\"p\",\"" + HEX + "\"]]}");
        assertEquals(HEX, page.reply(before).getJSONArray("items").getJSONArray(0).getString(1));
        // Keeping the dialog shows that the next read opens no new one: consent is asked only
        // once.
        AlertDialog asked = dialog();
        assertNull(page.send(request("readMutes", list, PUBKEY).put("presenceGrant", grant)));
        assertSame(asked, dialog());
        before = page.port.getReceivedMessages().size();
        WalletPlay.finish("{\"ok\":false}");
        // A failed answer gives the page a declined error.
        assertTrue(page.reply(before).getString("error").startsWith("Private mute list access was declined"));
    }

    private static WebResourceRequest link(String url, boolean gesture) {
        // A main-frame GET request whose gesture flag the test sets, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return gesture; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test public void navigationKeepsTrustedPagesInsideAndSendsTheRestOut() throws Exception {
        Page page = Page.home("/live/");
        android.webkit.WebViewClient client = shadowOf(page.web).getWebViewClient();
        // A /live/ page on the home domain stays in the WebView; false means the WebView loads it.
        assertFalse(client.shouldOverrideUrlLoading(page.web, link("https://sample.example/live/zap/", false)));
        assertTrue(client.shouldOverrideUrlLoading(page.web, link("https://outside.example/", false)));
        // Outside links without a gesture are blocked and start nothing; with a gesture they open
        // as a view intent.
        assertNull(shadowOf(page.activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(page.web, link("https://outside.example/", true)));
        assertEquals("https://outside.example/", shadowOf(page.activity).getNextStartedActivity().getDataString());
        // A download link is sent out as a browsable intent.
        assertTrue(client.shouldOverrideUrlLoading(page.web, link("https://live.streamhost.example/files/android/live-app.apk", true)));
        assertTrue(shadowOf(page.activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_BROWSABLE));
        // A link with an app scheme is aimed at the package named in the assertion.
        assertTrue(client.shouldOverrideUrlLoading(page.web, link("amethyst:npub1qqqsyqcyq5rqwzqf", true)));
        assertEquals("com.vitorpamplona.amethyst", shadowOf(page.activity).getNextStartedActivity().getPackage());
        // From an outside page, the lfl-home intent link sends the WebView back to the home /live/
        // page with the home in the query.
        page.web.loadUrl("https://outside.example/page");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(client.shouldOverrideUrlLoading(page.web, link("intent://open#Intent;scheme=lfl-home;end", true)));
        assertTrue(page.web.getUrl().startsWith("https://sample.example/live/?lfl_android_home=sample.example"));
        // A page off the home domain gets no new port even when its script answers.
        int ports = shadowOf(page.web).getCreatedPorts().size();
        page.web.loadUrl("https://outside.example/live/");
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(page.web).getLastEvaluatedJavascriptCallback().onReceiveValue("[]");
        assertEquals(ports, shadowOf(page.web).getCreatedPorts().size());
    }

    private static WebChromeClient.FileChooserParams picker(int mode, String... types) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return types; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test public void filesArePickedForTrustedLivePagesOnly() throws Exception {
        Page page = Page.home("/live/");
        Uri[][] picked = new Uri[1][];
        ValueCallback<Uri[]> callback = files -> picked[0] = files;
        WebChromeClient chrome = shadowOf(page.web).getWebChromeClient();
        // On a trusted /live/ page the chooser starts an open-document request for the accepted
        // type.
        chrome.onShowFileChooser(page.web, callback, picker(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png"));
        org.robolectric.shadows.ShadowActivity.IntentForResult open = shadowOf(page.activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, open.intent.getAction());
        assertEquals("image/png", open.intent.getType());
        Uri file = Uri.parse("content://files.example/photo.png");
        // The picked file's Uri is handed to the page's callback.
        shadowOf(page.activity).receiveResult(open.intent, android.app.Activity.RESULT_OK, new Intent().setData(file));
        assertArrayEquals(new Uri[]{file}, picked[0]);
        // On a page outside /live/, the callback gets null.
        page.load("https://" + HOME + "/elsewhere/", "[]");
        chrome.onShowFileChooser(page.web, callback, picker(WebChromeClient.FileChooserParams.MODE_OPEN, "image/png"));
        assertNull(picked[0]);
    }

    private static PermissionRequest microphone(boolean[] granted) {
        // A fake audio-capture request from the home origin that records whether it was granted or
        // denied.
        return new PermissionRequest() {
            public Uri getOrigin() { return Uri.parse("https://sample.example/"); }
            public String[] getResources() { return new String[]{RESOURCE_AUDIO_CAPTURE}; }
            public void grant(String[] resources) { granted[0] = true; }
            public void deny() { granted[0] = false; }
        };
    }

    @Test public void videoModeFullscreenMicrophoneAndVoiceRoom() throws Exception {
        Page page = Page.home("/live/");
        page.send(new JSONObject().put("op", "videoMode").put("mode", "landscape"));
        // Landscape video mode sets the activity's statusBarHidden field.
        assertEquals(true, ReflectionHelpers.getField(page.activity, "statusBarHidden"));
        View video = new View(page.activity);
        boolean[] hidden = new boolean[1];
        // A fullscreen view hides the WebView; back first leaves fullscreen and calls the hide
        // callback.
        shadowOf(page.web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.INVISIBLE, page.web.getVisibility());
        page.activity.onBackPressed();
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, page.web.getVisibility());
        shadowOf(page.web).setCanGoBack(true);
        // With history present, back then goes back once in the WebView.
        page.activity.onBackPressed();
        assertEquals(1, shadowOf(page.web).getGoBackInvocations());

        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        boolean[] granted = new boolean[1];
        // Even with the app permission granted, the microphone is denied on a plain /live/ page.
        shadowOf(page.web).getWebChromeClient().onPermissionRequest(microphone(granted));
        assertFalse(granted[0]);
        page.load("https://" + HOME + "/live/notepad/voice-room/", "[]");
        shadowOf(page.web).getWebChromeClient().onPermissionRequest(microphone(granted));
        // On the voice-room page the user is asked first.
        assertEquals("Use your microphone?", shadowOf(dialog()).getTitle().toString());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(granted[0]);
        page.send(new JSONObject().put("op", "roomState").put("mode", "audience"));
        Intent audience = shadowOf(app()).getNextStartedService();
        // Audience mode starts the service with stage false, and its notification says the user is
        // listening.
        assertFalse(audience.getBooleanExtra("stage", true));
        VoiceRoomService service = Robolectric.buildService(VoiceRoomService.class, audience).create().startCommand(0, 1).get();
        assertEquals("Listening to a Voice Room", shadowOf(service).getLastForegroundNotification().extras.getString("android.title"));
        page.send(new JSONObject().put("op", "roomState").put("mode", "stage"));
        Intent stage = shadowOf(app()).getNextStartedService();
        assertTrue(stage.getBooleanExtra("stage", false));
        assertEquals("sample.example", stage.getStringExtra("host"));
        // Turning the room off stops the service.
        page.send(new JSONObject().put("op", "roomState").put("mode", "off"));
        assertEquals(VoiceRoomService.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        // Without a room report for 45 s the heartbeat stops the service.
        page.send(new JSONObject().put("op", "roomState").put("mode", "audience"));
        // 40 s is within the 45 s limit; 15 s more brings the total to 55 s, which is past it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(40));
        assertNull(shadowOf(app()).getNextStoppedService());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
        assertNotNull(shadowOf(app()).getNextStoppedService());
    }

    @Test public void guardsDropOrRefuseBadRequests() throws Exception {
        Page page = Page.home("/live/");
        // A request with a non-hex id is dropped without a reply, as is an unknown op.
        assertNull(page.send(request("sign", event(1, "x"), PUBKEY).put("id", "NOT-HEX")));
        assertNull(page.send(request("unknownOp", event(1, "x"), PUBKEY)));
        StringBuilder big = new StringBuilder();
        while (big.length() < 25_000) big.append("0123456789");
        // The loop builds exactly 25,000 characters, and content of that size is refused with an
        // error.
        assertEquals("Invalid account request for this page.", page.send(request("sign", event(1, big.toString()), PUBKEY)).getString("error"));
        // Each append adds the builder to itself and doubles it: 25,000 × 2^6 = 1,600,000
        // characters, which is dropped without a reply.
        assertNull(page.send(request("readMutes", event(10000, big.append(big).append(big).append(big).append(big).append(big).toString()), PUBKEY)));
        // The first request opens a screen; a second one while it is open is refused.
        assertNull(page.send(request("sign", event(1, "first"), PUBKEY)));
        assertEquals("Another request is open.", page.send(request("sign", event(1, "second"), PUBKEY)).getString("error"));
        org.robolectric.fakes.RoboWebMessagePort old = page.port;
        // After a reload the old port is no longer answered, and the new port still works.
        page.load("https://" + HOME + "/live/zap/", "[]");
        int before = old.getReceivedMessages().size();
        old.postMessage(new android.webkit.WebMessage(request("walletStatus", null, PUBKEY).toString()));
        assertEquals(before, old.getReceivedMessages().size());
        assertFalse(page.send(request("walletStatus", null, PUBKEY)).getBoolean("connected"));
    }
}
