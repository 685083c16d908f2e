/*
 * Runs a device-account prompt opened by a custom-scheme link. onCreate checks the link's host and
 * 32-hex request id, then connect() attaches to the browser activity held in
 * AccountHostActivity.current and waits for one request carrying this instance's handshake.
 * receive() branches on the request's op into a zap payment review, a settings screen, or a
 * signing prompt. approve() takes a key from typed input, the session store or the saved account,
 * signs, adds any chosen grants and replies through finishReply(). fail(), back presses, outside
 * taps and onDestroy also end the exchange, and each reply path checks the shared finished flag
 * first.
 */
package com.fenmeria.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public final class AccountActivity extends Activity {
    /**
     * Appended to the signing prompt and the import form only when allowPosting is set.
     */
    private static final String POSTING_NOTICE = "Allow this instance to sign posts, comments, reactions, boosts, media pins and zap invoice requests as you. Wallet payments are confirmed separately.";

    /**
     * Carries the 25-second connection timeout; removeCallbacksAndMessages(null) cancels it once a
     * request arrives, on fail, and on destroy.
     */
    private final Handler handler = new Handler();
    /**
     * Shared by the balance, connect, inspect and pay calls, and closed in onDestroy.
     */
    private final WalletRuntime walletRuntime = new WalletRuntime();
    private DeviceAccount account;
    private String origin;
    /**
     * Checked in onCreate to be 32 lowercase hex characters, and copied into every reply sent back
     * to the page.
     */
    String id;
    /**
     * Random 32 bytes hex-encoded, new for each instance; receive() silently drops any request
     * whose handshake field differs.
     */
    final String handshake = DeviceAccount.hex(DeviceAccount.random32());
    /**
     * Public key hex the page expects; it may be empty only for login events, and otherwise must
     * be 64 hex characters.
     */
    private String expected;
    /**
     * Session token used to look up a temporary key; the session path hands it back as the grant.
     */
    private String token;
    private AccountEvent event;
    /**
     * received is set once the first valid request is accepted, and finished once a reply is sent
     * or fail runs. The two payment flags decide whether an early exit reports cancelled or
     * unknown.
     */
    private boolean received, finished, reviewingPayment, paymentSubmitted;
    private TextView message;
    private EditText nsec, label;
    private CheckBox remember, allowReplies, allowRoom;
    private LinearLayout form;
    private AccountHostActivity browser;
    private boolean allowPosting;
    /**
     * True for zap invoice requests signed with the saved key outside a session; the invoice grant
     * is then stored on the device instead of in the browser.
     */
    private boolean rememberInvoicesOnDevice;
    private String recipientName = "";

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // On API 33 and higher, keeps this screen out of the recents thumbnail.
        if (Build.VERSION.SDK_INT >= 33) setRecentsScreenshotEnabled(false);
        account = new DeviceAccount(this); screen("LFL device account");
        Uri uri = getIntent().getData();
        try {
            // A restored instance (saved is non-null) is rejected rather than resumed, because it
            // would have a new handshake. Any other scheme or authority is also refused.
            if (saved != null || uri == null || !"lfl-account".equals(uri.getScheme()) || !"open".equals(uri.getAuthority()))
                throw new IllegalArgumentException();
            String host = uri.getQueryParameter("host");
            // The host is accepted only if HomeActivity.domain returns it unchanged.
            if (host == null || !host.equals(HomeActivity.domain(host))) throw new IllegalArgumentException();
            origin = "https://" + host;
            id = uri.getQueryParameter("id");
            // Any malformed id, or any exception from these checks, ends in the same generic fail
            // message.
            if (id == null || !id.matches("[a-f0-9]{32}")) throw new IllegalArgumentException();
            connect();
        } catch (Exception e) { fail("Open the login menu inside the LFL app to use your account."); }
    }

    /**
     * Lets the host replace the status text; the timeout message then includes the latest text.
     */
    void connectionStatus(String text) {
        message.setText(text);
    }

    boolean hasRequest() {
        return received;
    }

    private void connect() {
        // Reset so the Try again button from fail() can start a fresh attempt.
        finished = false;
        screen("LFL device account");
        message.setText("Verifying the account connection to " + Uri.parse(origin).getHost() + "\u2026");
        browser = AccountHostActivity.current;
        if (browser == null) { fail("The app no longer has the original browser session. Open LFL from its app icon."); return; }
        // The timeout fires only if no request has been accepted within 25 seconds.
        handler.postDelayed(() -> { if (!received) fail("Timed out. " + message.getText()); }, 25_000);
        // Attached after the timer is posted, so a host that never answers still ends in fail().
        browser.attach(this, origin);
    }

    /**
     * Replaces the whole content view; widgets from the previous screen drop out of the layout,
     * but fields such as nsec keep pointing at them.
     */
    private void screen(String title) {
        setTitle(title); ScrollView scroll = new ScrollView(this); form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        // Converts 20dp to pixels, e.g. density 2.0 gives 40px of padding on each side.
        int p = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(p, p, p, p); scroll.addView(form); setContentView(scroll);
        message = new TextView(this); form.addView(message);
    }
    /**
     * Appends to whichever form is current. A null listener is allowed, and showWalletBalance sets
     * its listener afterwards.
     */
    private Button button(String text, View.OnClickListener click) {
        Button b = new Button(this); b.setText(text); b.setAllCaps(false); form.addView(b);
        b.setOnClickListener(click);
        return b;
    }
    private void options() {
        // Forgetting is offered only outside a signing request and only when a key is saved.
        if (event == null && !account.savedPublicKey().isEmpty()) button("Forget saved account", view ->
            new AlertDialog.Builder(this).setMessage("Remove the saved Nostr key from this device?")
                .setNegativeButton("Cancel", null).setPositiveButton("Forget", (dialog, which) -> {
                try {
                    // Clears the stored key, the browser chat and reply grants before reporting
                    // forgotten:true.
                    account.forget(); browser.clearChat(); browser.clearReplyGrants();
                    finishReply(new JSONObject().put("forgotten", true));
                } catch (Exception e) { fail("Could not remove account."); }
                }).show());
        button("Cancel", view -> replyError("Cancelled."));
    }

    void receive(JSONObject request) throws Exception {
        // Duplicate, late or unmatched requests are ignored without any reply.
        if (received || finished || isFinishing() || !handshake.equals(request.optString("handshake"))) return;
        received = true;
        handler.removeCallbacksAndMessages(null);
        // optString yields an empty string when the field is absent, which the later checks rely
        // on.
        expected = request.optString("expected");
        token = request.optString("session");
        if ("payNote".equals(request.optString("op"))) {
            // Payment needs the WebView host and a wallet stored for expected; otherwise the
            // exception goes to the caller.
            if (!(browser instanceof WebViewActivity) || !account.hasWallet(expected)) throw new IllegalArgumentException();
            // Keeps screenshots and non-secure displays from capturing the wallet screens.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            payNote(request.getJSONObject("event")); return;
        }
        if ("manage".equals(request.optString("op"))) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            screen("\uD83D\uDCF1 App settings");
            // Signer settings show only wallet controls and a Close button, which replies
            // walletState closed.
            if (browser instanceof WebViewActivity && request.optBoolean("signerSettings")) {
                message.setText("Signer account \u00b7 " + shortKey(expected)); walletOptions();
                button("Close", view -> walletFinished("closed")); return;
            }
            if (!account.savedPublicKey().isEmpty()) {
                message.setText(accountName());
                // Wallet controls appear only on the WebView host and only when the page's key is
                // the saved one.
                if (browser instanceof WebViewActivity && expected.equals(account.savedPublicKey())) walletOptions();
            } else if (expected.matches("[a-f0-9]{64}")) {
                // The session key is derived just to compare its public key, then zeroed right
                // away.
                byte[] key = DeviceAccount.session(origin, token);
                boolean session = key != null && expected.equals(DeviceAccount.pubkey(key));
                if (key != null) Arrays.fill(key, (byte) 0);
                message.setText(session ? "Using a temporary signing key on " + origin : "Signed in on " + origin + ". Reconnect your key to sign posts.");
                if (session) button("Remember this account on this device", view -> approve(false, true));
                else button("Save my signing key on this device", view -> importForm());
            } else message.setText("No saved account.");
            options(); return;
        }
        String op = request.optString("op");
        // connectEvent and ownerMedia are passed to AccountEvent as their own modes and need the
        // WebView host; every other op signs as "sign".
        boolean liveInjected = "connectEvent".equals(op) || "ownerMedia".equals(op);
        if (liveInjected && !(browser instanceof WebViewActivity)) throw new IllegalArgumentException();
        event = new AccountEvent(request.getJSONObject("event"), origin, liveInjected ? op : "sign");
        allowPosting = browser instanceof WebViewActivity && (event.login || AccountEvent.routine(op, event.kind));
        // Non-login events must name a 64-hex key to sign as.
        if (!event.login && !expected.matches("[a-f0-9]{64}")) throw new IllegalArgumentException();
        // Only kind 9734, which the code labels as invoice creation, reads a recipient name.
        // Control characters and line breaks become spaces, then the name is trimmed.
        if (event.kind == 9734)
            recipientName = request.optString("recipientName").replaceAll("[\\p{C}\\r\\n]", " ").trim();
        // Cut to 60 characters, e.g. a 75-character name keeps its first 60.
        if (recipientName.length() > 60) recipientName = recipientName.substring(0, 60);
        boolean known = !expected.isEmpty() && expected.equals(account.savedPublicKey());
        // A kind 1311 room message from the saved account is signed without a prompt when the
        // browser already holds a chat grant. allowPosting is cleared so no posting grant is
        // added.
        if (known && event.kind == 1311 && browser.allowsChat(origin, expected, event.room,
                request.optString("chatGrant"))) {
            allowPosting = false;
            approve(false, false);
            return;
        }
        screen(event.action() + " \u00b7 " + Uri.parse(origin).getHost());
        message.setText(event.preview(origin, recipientName));
        if (allowPosting) message.append("\n\n" + POSTING_NOTICE);
        byte[] sessionKey = DeviceAccount.session(origin, token);
        boolean inSession = sessionKey != null && expected.equals(DeviceAccount.pubkey(sessionKey));
        if (sessionKey != null) Arrays.fill(sessionKey, (byte) 0);
        // The room checkbox is shown only for saved-account room messages outside a session and
        // without a posting grant.
        if (!allowPosting && known && event.kind == 1311 && !inSession) {
            allowRoom = new CheckBox(this);
            allowRoom.setText(browser instanceof WebViewActivity
                    ? "Remember my approval for comments in this room on this device"
                    : "Send future comments in this room without asking this session");
            form.addView(allowRoom);
        }
        rememberInvoicesOnDevice = event.kind == 9734 && known && !inSession;
        // A posting grant already covers later requests, so the narrower reply approval is offered
        // only without one.
        if (!allowPosting && (inSession || known)) offerReplyApproval();
        String action = event.kind == 9734 ? "Create invoice as " : "Post as ";
        if ("ownerMedia".equals(op)) action = "Save as ";
        // Three outcomes: a matching session key signs directly; no saved key, or a saved key
        // different from expected, goes to the import form; otherwise the saved account signs. For
        // example, a login with expected empty and a saved key gets "Sign in as" plus the account
        // name.
        if (inSession) button(event.login ? "Continue this session" : action + shortKey(expected), view -> approve(false, true));
        else if (account.savedPublicKey().isEmpty() || (!expected.isEmpty() && !expected.equals(account.savedPublicKey()))) {
            importForm();
            return;
        }
        else button((event.login ? "Sign in as " : action) + accountName(), view -> approve(false, false));
        // Only logins may switch to a key other than the saved one.
        if (event.login) button("Use another account", view -> importForm());
        options();
    }

    private void walletOptions() {
        if (account.hasWallet(expected)) {
            showWalletBalance();
            button("Disconnect wallet", view -> { account.disconnectWallet(expected); walletFinished("disconnected"); });
        } else button("Connect wallet", view -> connectWallet());
    }

    private void walletFinished(String state) {
        // Only connected and disconnected show a toast; every state is still sent back as
        // walletState.
        if ("connected".equals(state) || "disconnected".equals(state))
            Toast.makeText(this, "connected".equals(state) ? "Wallet connected" : "Wallet disconnected", Toast.LENGTH_SHORT).show();
        try { finishReply(new JSONObject().put("walletState", state)); }
        catch (Exception e) { fail("Return to LFL and check your wallet."); }
    }

    private void showWalletBalance() {
        TextView balance = new TextView(this); form.addView(balance);
        Button refresh = button("Refresh balance", null);
        refresh.setOnClickListener(view -> {
            refresh.setEnabled(false); balance.setText("Wallet balance \u00b7 Loading\u2026");
            try {
                walletRuntime.start(this, "balance", account.wallet(expected), "", result -> {
                    // Results that arrive after the activity has ended are dropped.
                    if (finished || isFinishing()) return; refresh.setEnabled(true);
                    if (result.optBoolean("ok") && result.has("msats")) {
                        NumberFormat sats = NumberFormat.getNumberInstance(); sats.setMaximumFractionDigits(3);
                        // Millisatoshis become sats through scale 3, e.g. 1234567 msats shows as
                        // 1,234.567 sats in a locale that groups with commas.
                        balance.setText("Wallet balance \u00b7 " + sats.format(BigDecimal.valueOf(result.optLong("msats"), 3)) + " sats");
                    } else balance.setText(result.optBoolean("denied")
                            ? "Wallet balance \u00b7 This wallet connection does not allow balance checks."
                            : "Wallet balance unavailable. Try refreshing.");
                });
            } catch (Exception e) { refresh.setEnabled(true); balance.setText("Wallet balance unavailable. Reconnect your wallet."); }
        });
        // Triggers the first balance load as soon as the controls appear.
        refresh.performClick();
    }

    private void connectWallet() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); screen("Connect wallet");
        message.setText("Paste the Nostr Wallet Connect link from your wallet for "
                + (expected.equals(account.savedPublicKey()) ? accountName() : shortKey(expected)) + ".");
        EditText link = new EditText(this); link.setSingleLine(); link.setHint("nostr+walletconnect://\u2026");
        link.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        link.setSaveEnabled(false); if (Build.VERSION.SDK_INT >= 26) link.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        form.addView(link); button("Connect wallet", view -> {
            String uri = link.getText().toString().trim();
            // The link must use the wallet-connect scheme and be no longer than 8192 characters.
            if (!uri.startsWith("nostr+walletconnect://") || uri.length() > 8192) { link.setError("Enter a wallet connection link."); return; }
            // The field is cleared before the check starts; the link lives on only in the local
            // uri.
            link.getText().clear(); view.setEnabled(false); message.setText("Checking the wallet connection\u2026");
            walletRuntime.start(this, "connect", uri, "", result -> {
                if (finished || isFinishing()) return; view.setEnabled(true);
                try {
                    if (!result.optBoolean("ok")) throw new IllegalStateException();
                    // The link is stored only after the wallet runtime reports ok.
                    account.saveWallet(expected, uri); walletFinished("connected");
                } catch (Exception e) { message.setText("Could not connect. Check the wallet link, relay and payment permissions."); }
            });
        }); button("Cancel", view -> replyError("Cancelled."));
    }

    private void payNote(JSONObject request) throws Exception {
        reviewingPayment = true; String invoice = request.getString("invoice");
        // Invoices longer than 16,000 characters are rejected before the wallet is contacted.
        if (invoice.length() > 16_000) throw new IllegalArgumentException();
        String rawRecipient = request.optString("recipient").replaceAll("[\\p{C}]", " ").trim();
        // Control characters become spaces, the name is cut to 100 characters, and an empty name
        // reads "note author".
        String recipient = rawRecipient.isEmpty() ? "note author" : rawRecipient.substring(0, Math.min(100, rawRecipient.length()));
        screen("Review zap"); message.setText("Reading Lightning invoice\u2026");
        walletRuntime.start(this, "inspect", "", invoice, info -> {
            if (finished || isFinishing()) return;
            // The payment hash from inspection must be 64 lowercase hex characters, and it keys
            // the attempt records.
            String hash = info.optString("hash"); if (!hash.matches("[0-9a-f]{64}")) { fail("Invalid or expired Lightning invoice."); return; }
            SharedPreferences attempts = getSharedPreferences("nwc-payment-attempts", MODE_PRIVATE);
            // An invoice already tried on this device reports its stored state instead of offering
            // to pay again.
            String prior = attempts.getString(hash, ""); if (!prior.isEmpty()) { walletFinished(prior); return; }
            String sats = info.optString("sats"); message.setText(origin + "\n\nPay " + sats + " sats to " + recipient + "?");
            button("Pay " + sats + " sats", view -> {
                // Checked again at click time in case another prompt recorded the same hash
                // meanwhile.
                String concurrent = attempts.getString(hash, ""); if (!concurrent.isEmpty()) { walletFinished(concurrent); return; }
                String uri; try { uri = account.wallet(expected); } catch (Exception e) { fail("Reconnect your wallet."); return; }
                // "unknown" is committed synchronously before paying, so if the process dies
                // mid-payment the hash stays marked and the same invoice is not offered for
                // payment again.
                if (!attempts.edit().putString(hash, "unknown").commit()) { fail("Could not record payment on device."); return; }
                paymentSubmitted = true; screen("Wallet payment"); message.setText("Waiting for your wallet\u2026");
                walletRuntime.start(this, "pay", uri, invoice, result -> {
                    // A failed result leaves "unknown" stored; only an ok result is upgraded to
                    // "paid".
                    if (!result.optBoolean("ok")) { walletFinished("unknown"); return; }
                    attempts.edit().putString(hash, "paid").commit(); walletFinished("paid");
                });
            });
            button("Cancel", view -> walletFinished("cancelled"));
        });
    }

    private void offerReplyApproval() {
        // Offered only on the WebView host and only for kinds 1111 and 9734.
        if (!(browser instanceof WebViewActivity) || event == null
                || (event.kind != 1111 && event.kind != 9734)) return;
        allowReplies = new CheckBox(this);
        allowReplies.setText((event.kind == 9734
                ? "Create future zap invoices on " : "Send future note replies on ")
                + Uri.parse(origin).getHost() + (rememberInvoicesOnDevice
                ? " without asking again on this device" : " without asking this session"));
        form.addView(allowReplies);
    }

    /**
     * Keeps the first 8 and last 6 characters, e.g. a 64-character key shows as 15 characters with
     * an ellipsis.
     */
    private String shortKey(String key) { return key.substring(0, 8) + "\u2026" + key.substring(key.length() - 6); }
    private String accountName() { return account.label().isEmpty() ? shortKey(account.savedPublicKey()) : account.label(); }

    private void importForm() {
        // Three modes: save when there is no event, reconnect for a non-login event, and sign-in
        // for a login.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE); boolean save = event == null, reconnect = !save && !event.login;
        screen(save ? "Save signing key" : reconnect ? "Reconnect your signing key" : "Use my Nostr key");
        String detail = expected.isEmpty() ? origin : origin + " \u00b7 " + shortKey(expected);
        // A reconnect shows the request being signed; if the preview cannot be built, the request
        // fails.
        if (reconnect) try { detail += "\n\n" + event.action() + "\n" + event.preview(origin, recipientName); }
        catch (Exception e) { fail("Invalid signing request."); return; }
        message.setText(allowPosting ? detail + "\n\n" + POSTING_NOTICE : detail);
        nsec = new EditText(this); nsec.setSingleLine(); nsec.setHint("nsec private key"); nsec.setSaveEnabled(false);
        nsec.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        if (Build.VERSION.SDK_INT >= 26) nsec.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS);
        form.addView(nsec);
        remember = new CheckBox(this); remember.setText("Remember this account on this device");
        form.addView(remember); label = new EditText(this); label.setSingleLine(); label.setHint("Account name (optional)");
        label.setVisibility(View.GONE); form.addView(label);
        remember.setOnCheckedChangeListener((checked, on) -> label.setVisibility(on ? View.VISIBLE : View.GONE));
        // Save mode always remembers the key, so the checkbox is forced on and hidden.
        if (save) { remember.setChecked(true); remember.setVisibility(View.GONE); }
        if (reconnect && !allowPosting) offerReplyApproval();
        String action = save ? "Save account" : reconnect ? "Reconnect and " + eventActionLabel() : "Sign in";
        button(action, view -> {
            // Remembering a typed key over an existing saved one asks for confirmation first.
            if (remember.isChecked() && !account.savedPublicKey().isEmpty())
                new AlertDialog.Builder(this).setMessage("Replace the saved account on this device?")
                    .setNegativeButton("Cancel", null).setPositiveButton("Replace", (dialog, which) -> approve(true, false)).show();
            else approve(true, false);
        });
        options();
    }

    private String eventActionLabel() { try { return event.action().toLowerCase(Locale.ROOT); } catch (Exception e) { return "sign"; } }

    private void approve(boolean typed, boolean session) {
        if (finished) return; byte[] key = null;
        try {
            // The key comes from the typed nsec, the session store, or the saved account, in that
            // order of precedence.
            key = typed ? DeviceAccount.keyFromNsec(nsec.getText()) : session ? DeviceAccount.session(origin, token) : account.saved();
            if (key == null) throw new IllegalStateException(); String pub = DeviceAccount.pubkey(key);
            // An IllegalArgumentException here is shown on the nsec field for typed keys, and
            // becomes a generic failure otherwise.
            if (!expected.isEmpty() && !pub.equals(expected)) throw new IllegalArgumentException("The key belongs to a different account.");
            if (event == null) {
                account.save(key, typed ? label.getText().toString().trim() : "");
                if (nsec != null) nsec.getText().clear();
                finishReply(new JSONObject().put("saved", true));
                return;
            }
            // The session path returns its existing token as the grant; other paths start empty.
            JSONObject signed = event.sign(key); String grant = session ? token : "";
            if (typed && remember.isChecked()) {
                // When a different account is saved, reply grants issued for the old key are
                // cleared. The label is trimmed and cut to 60 characters.
                if (!pub.equals(account.savedPublicKey())) browser.clearReplyGrants();
                String name = label.getText().toString().trim();
                account.save(key, name.substring(0, Math.min(name.length(), 60)));
            } else if (typed) grant = DeviceAccount.useForSession(key, origin);
            if (nsec != null) nsec.getText().clear();
            JSONObject out = new JSONObject().put("signed", signed).put("session", grant);
            if (allowPosting) out.put("postingGrant", account.rememberPosting(origin, pub, grant));
            // A presence grant is added only for a WebView login using the saved key without a
            // session grant.
            if (event.login && browser instanceof WebViewActivity && grant.isEmpty()
                    && pub.equals(account.savedPublicKey())) out.put("presenceGrant", account.rememberPresence(origin, pub));
            // Any login resets browser chat and this origin's reply grant, even for the same
            // account.
            if (event.login) { browser.clearChat(); browser.forgetReplyGrant(origin); }
            if (allowReplies != null && allowReplies.isChecked()) {
                // Invoice approvals stored on the device replace the browser-held invoice or reply
                // grant.
                if (rememberInvoicesOnDevice) out.put("savedInvoiceGrant", account.rememberInvoice(origin, pub));
                else out.put(event.kind == 9734 ? "invoiceGrant" : "replyGrant", browser.allowRequests(origin, pub, event.kind));
            }
            if (allowRoom != null && allowRoom.isChecked() && event.kind == 1311)
                out.put("chatGrant", browser.allowChat(origin, pub, event.room));
            finishReply(out);
        } catch (IllegalArgumentException e) {
            if (typed) nsec.setError(e.getMessage()); else fail("Could not use that account."); }
        catch (Exception e) { fail("Could not use the device key. Check device storage or use another account."); }
        finally { if (key != null) Arrays.fill(key, (byte) 0); }
    }

    private void finishReply(JSONObject result) throws Exception {
        // Adds the request id and the protocol marker. A failed send goes to fail(), so finished
        // stays false until fail sets it.
        if (finished) return; result.put("id", id).put("lflAccount", 1);
        if (browser == null || !browser.send(result.toString())) {
            fail("The page disconnected. Return to LFL and try again."); return;
        }
        finished = true; browser.detach(this); finish();
    }
    /**
     * If the reply cannot be built, the activity just closes.
     */
    private void replyError(String error) { try { finishReply(new JSONObject().put("error", error)); } catch (Exception e) { finish(); } }
    @Override public boolean onTouchEvent(MotionEvent event) {
        View decor = getWindow().getDecorView();
        // ACTION_OUTSIDE, or a touch-down outside the window bounds, counts as back, but only
        // while a request is still open.
        if ((event.getActionMasked() == MotionEvent.ACTION_OUTSIDE || event.getActionMasked() == MotionEvent.ACTION_DOWN
                && (event.getX() < 0 || event.getY() < 0 || event.getX() >= decor.getWidth() || event.getY() >= decor.getHeight()))
                && received && !finished) { onBackPressed(); return true; }
        return super.onTouchEvent(event);
    }

    @Override public void onBackPressed() {
        // After submission the payment outcome is unknown, so a back press never reports it as
        // cancelled.
        if (reviewingPayment && !finished) walletFinished(paymentSubmitted ? "unknown" : "cancelled");
        else if (received && !finished) replyError("Cancelled."); else super.onBackPressed();
    }
    void fail(String text) {
        // Runs at most once, and not after a successful reply.
        if (finished || isFinishing()) return; finished = true;
        if (browser != null) {
            // The page is told of the error only if it had sent a request.
            if (received) try {
                browser.send(new JSONObject().put("lflAccount", 1).put("id", id).put("error", text).toString());
            } catch (Exception ignored) {}
            browser.detach(this);
        }
        handler.removeCallbacksAndMessages(null); screen("LFL device account"); message.setText(text);
        // Retrying is offered only before any request arrived, and only when a browser and origin
        // exist.
        if (!received && browser != null && origin != null) button("Try again", view -> connect());
        button("Return to LFL", view -> finish());
    }
    @Override protected void onDestroy() {
        // A payment already handed to the wallet is reported as unknown, not cancelled.
        if (browser != null && received && !finished) try {
            JSONObject reply = new JSONObject().put("lflAccount", 1).put("id", id);
            if (reviewingPayment) reply.put("walletState", paymentSubmitted ? "unknown" : "cancelled");
            else reply.put("error", "Cancelled."); browser.send(reply.toString());
        } catch (JSONException ignored) {}
        walletRuntime.close();
        // Cancels a pending timeout and wipes any typed key left in the field.
        handler.removeCallbacksAndMessages(null); if (nsec != null) nsec.getText().clear();
        if (browser != null) browser.detach(this); super.onDestroy();
    }
}
