package com.fenmeria.live;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.json.JSONArray;
import org.json.JSONObject;

/** The requests a page sends. */
final class Events {
    static final String PAGE_ID = "0123456789abcdef0123456789abcdef";
    private static int next;

    private Events() {}

    static JSONObject event(int kind, String content, String[]... tags) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] tag : tags) list.put(new JSONArray(tag));
        return new JSONObject().put("kind", kind).put("content", content).put("tags", list)
                .put("created_at", System.currentTimeMillis() / 1000);
    }

    static JSONObject request(String op, JSONObject event, String expected) throws Exception {
        return new JSONObject().put("id", String.format("%032x", ++next)).put("op", op)
                .put("event", event).put("expected", expected);
    }

    /** A signed event whose id and Schnorr signature are valid for its pubkey. */
    static JSONObject valid(JSONObject signed) throws Exception {
        byte[] id = AccountEvent.id(signed.getString("pubkey"), signed.getLong("created_at"), signed.getInt("kind"),
                signed.getJSONArray("tags"), signed.getString("content"));
        org.junit.Assert.assertEquals(DeviceAccount.hex(id), signed.getString("id"));
        org.junit.Assert.assertTrue(fr.acinq.secp256k1.Secp256k1.get().verifySchnorr(
                DeviceAccount.unhex(signed.getString("sig")), id, DeviceAccount.unhex(signed.getString("pubkey"))));
        return signed;
    }

    static JSONObject login(String host) throws Exception {
        String payload = DeviceAccount.hex(MessageDigest.getInstance("SHA-256")
                .digest("{\"action\":\"create_lfl_session\"}".getBytes(StandardCharsets.UTF_8)));
        return request("login", event(27235, "", new String[]{"u", "https://" + host + "/live/api/auth_session.php"},
                new String[]{"method", "POST"}, new String[]{"payload", payload},
                new String[]{"challenge", PAGE_ID + PAGE_ID}), "");
    }
}
