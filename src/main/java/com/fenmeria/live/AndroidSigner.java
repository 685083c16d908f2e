package com.fenmeria.live;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import fr.acinq.secp256k1.Secp256k1;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the external signer app (NIP-55: intents on the nostrsigner: scheme, answered through
 * onActivityResult) for the public key, a signature or a decrypted mute list. One request runs at
 * a time, and every answer is checked before the page sees it.
 */
final class AndroidSigner {
    interface Reply { void send(JSONObject response); }

    private final Activity activity;
    // The public key and signer package that externalKey bound, by host.
    private final Map<String, String[]> signers = new HashMap<>();
    private JSONObject pending;
    private Reply pendingReply;
    private String pendingHost;
    private int code;

    AndroidSigner(Activity activity) { this.activity = activity; }

    boolean busy() { return pending != null; }

    boolean bound(String host, String pubkey) {
        String[] signer = signers.get(host);
        return signer != null && signer[0].equals(pubkey);
    }

    /** The page changed: the pending request is dropped without a reply. */
    void clear() { pending = null; pendingReply = null; }

    void start(String host, JSONObject message, Reply reply) {
        String op = message.optString("op");
        try {
            Intent intent;
            if ("externalKey".equals(op)) {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:")).putExtra("type", "get_public_key");
            } else {
                String expected = message.getString("expected");
                if (!bound(host, expected)) throw new IllegalArgumentException("Connect your signer app first.");
                JSONObject event = message.getJSONObject("event");
                String content = "externalSign".equals(op) ? event.toString() : event.getString("content");
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("nostrsigner:" + Uri.encode(content)))
                        .setPackage(signers.get(host)[1]).putExtra("current_user", expected);
                if ("externalSign".equals(op)) intent.putExtra("type", "sign_event");
                else intent.putExtra("type", content.contains("?iv=") ? "nip04_decrypt" : "nip44_decrypt")
                        .putExtra("pubkey", expected);
            }
            if (intent.resolveActivity(activity.getPackageManager()) == null) throw new ActivityNotFoundException();
            code = code >= 59999 ? 1 : code + 1;
            activity.startActivityForResult(intent.putExtra("id", message.getString("id")), code);
            pending = message; pendingReply = reply; pendingHost = host;
        } catch (ActivityNotFoundException error) {
            reply.send(error(message, "No signer app is installed."));
        } catch (Exception error) {
            reply.send(error(message, error.getMessage() == null ? "Invalid signer request." : error.getMessage()));
        }
    }

    void result(int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != code) return;
        JSONObject message = pending; Reply reply = pendingReply;
        clear();
        if (resultCode != Activity.RESULT_OK || data == null || data.getStringExtra("result") == null) {
            reply.send(error(message, "The signer app declined the request."));
            return;
        }
        String result = data.getStringExtra("result");
        try {
            String op = message.getString("op");
            JSONObject response = new JSONObject().put("id", message.getString("id"));
            if ("externalKey".equals(op)) {
                String signerPackage = data.getStringExtra("package");
                if (!result.matches("[0-9a-f]{64}") || signerPackage == null || signerPackage.isEmpty())
                    throw new IllegalArgumentException();
                signers.put(pendingHost, new String[]{result, signerPackage});
                response.put("pubkey", result);
            } else if ("externalSign".equals(op)) {
                // The signature must fit the event that was asked for, signed by the expected key.
                JSONObject event = message.getJSONObject("event");
                String expected = message.getString("expected");
                byte[] id = AccountEvent.id(expected, event.getLong("created_at"), event.getInt("kind"),
                        event.getJSONArray("tags"), event.getString("content"));
                if (!result.matches("[0-9a-f]{128}") || !Secp256k1.get().verifySchnorr(
                        DeviceAccount.unhex(result), id, DeviceAccount.unhex(expected)))
                    throw new IllegalArgumentException();
                response.put("signed", new JSONObject().put("pubkey", expected)
                        .put("created_at", event.getLong("created_at")).put("kind", event.getInt("kind"))
                        .put("tags", event.getJSONArray("tags")).put("content", event.getString("content"))
                        .put("id", DeviceAccount.hex(id)).put("sig", result));
            } else {
                // The decrypted private items are a list of tags, each a list of strings.
                JSONArray items = new JSONArray(result);
                for (int index = 0; index < items.length(); index++) {
                    JSONArray tag = items.getJSONArray(index);
                    for (int part = 0; part < tag.length(); part++)
                        if (!(tag.get(part) instanceof String)) throw new IllegalArgumentException();
                }
                response.put("ok", true).put("items", items);
            }
            reply.send(response);
        } catch (Exception error) {
            reply.send(error(message, "The signer app's answer could not be verified."));
        }
    }

    private static JSONObject error(JSONObject message, String text) {
        try { return new JSONObject().put("id", message.optString("id")).put("error", text); }
        catch (Exception impossible) { return new JSONObject(); }
    }
}
