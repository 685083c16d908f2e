/*
 * Checks a draft event's JSON against per-action rules on kind, tag shape and exact tag values,
 * then builds labels and previews and signs the accepted draft. The constructor reads kind,
 * content, tags and created_at and applies shared size, clock and tag-type limits. It then
 * dispatches on the action string, and each branch either returns after its own checks or throws
 * IllegalArgumentException. one() is the tag lookup that most branches and the display methods
 * rely on, and it rejects duplicate tag names. sign() hashes the same fields the constructor
 * checked and returns the signed event JSON.
 */
package com.fenmeria.live;

import fr.acinq.secp256k1.Secp256k1;

import java.math.BigDecimal;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountEvent {

    final int kind;
    /**
     * True only for kind 27235; several branches below require it.
     */
    final boolean login;
    final String content;
    private final JSONArray tags;
    private final long createdAt;
    /**
     * Holds the "a" tag value for kind 1311 and is empty for every other kind.
     */
    final String room;

    /**
     * Uses the "sign" action, which accepts the general note, reaction, chat, zap and sign-in
     * kinds.
     */
    AccountEvent(JSONObject draft, String origin) throws Exception {
        this(draft, origin, "sign");
    }

    AccountEvent(JSONObject draft, String origin, boolean streamDays) throws Exception {
        // True selects backendRead, which accepts only a login-kind GET of the account endpoint;
        // false falls back to sign.
        this(draft, origin, streamDays ? "backendRead" : "sign");
    }

    AccountEvent(JSONObject draft, String origin, String action) throws Exception {
        kind = draft.getInt("kind");
        login = kind == 27235;
        // ownerMedia accepts only kinds 30005 and 27237; pinned marks the 30005 case, which gets
        // larger size limits and its own tag rules.
        boolean ownerMedia = "ownerMedia".equals(action);
        boolean pinned = ownerMedia && kind == 30005;
        if ((ownerMedia && !pinned) && kind != 27237)
            throw new IllegalArgumentException("Invalid media action.");
        // Outside ownerMedia, kind 30078 passes only with connectEvent and 10312 only with
        // viewerPresence; the other listed kinds pass with any action, and later branches narrow
        // them.
        if (!ownerMedia
                && !(("connectEvent".equals(action) && kind == 30078)
                || ("viewerPresence".equals(action) && kind == 10312)
                || login || kind == 9734
                || kind == 1311 || kind == 1 || kind == 1111
                || kind == 7 || kind == 6 || kind == 16))
            throw new IllegalArgumentException("Unsupported event type.");

        content = draft.getString("content");
        tags = draft.getJSONArray("tags");
        createdAt = draft.getLong("created_at");
        // The limits cover the whole draft JSON text and the tag count: 512 KiB and 1000 tags for
        // a pinned list, 16 KiB and 64 tags otherwise. created_at must always be within 300
        // seconds of the device clock, so a draft stamped 1000 fails when the clock reads 1301.
        if (draft.toString().length()
                > (pinned ? 512 * 1024 : 16 * 1024) || tags.length() > (pinned ? 1000 : 64)
                || Math.abs(createdAt - System.currentTimeMillis() / 1000) > 300)
            throw new IllegalArgumentException("Request expired or too large.");
        // Each tag must be an array of 1 to 20 entries, all strings; later getString calls on tag
        // entries depend on this.
        for (int index = 0; index < tags.length(); index++) {
            JSONArray tag = tags.getJSONArray(index);
            if (tag.length() == 0 || tag.length() > 20)
                throw new IllegalArgumentException();
            for (int part = 0; part < tag.length(); part++)
                if (!(tag.get(part) instanceof String))
                    throw new IllegalArgumentException();
        }
        // one() throws on a second "a" tag, so a chat draft cannot name two rooms.
        room = kind == 1311 ? one("a") : "";
        if (pinned) {
            // one() returns an empty string for a missing tag, so each exact comparison also
            // requires that the d, title and client tags each appear exactly once.
            if (!content.isEmpty() || !"lfl-favourites".equals(one("d"))
                    || !"LFL Favourites".equals(one("title"))
                    || !"LFL".equals(one("client")))
                throw new IllegalArgumentException("Invalid pinned media list.");
            for (int index = 0; index < tags.length(); index++) {
                JSONArray tag = tags.getJSONArray(index);
                String name = tag.getString(0);
                String value = tag.getString(1);
                // && binds tighter than ||. A tag passes either as the four-entry client tag with
                // the fixed third and fourth values, or as a two-entry d, title, 64-hex e, or "a"
                // reference made of digits, 64 hex and a non-empty suffix within 2000 characters.
                boolean allowed = name.equals("client")
                        && tag.length() == 4
                        && tag.getString(2).equals("31990:"
                        + "f9f64238b262b1bcc39356b377acc9b17ede1d57ad949ee7f9dd1ef6b74f892d:lfl")
                        && tag.getString(3).equals("wss://relay.fenmeria.com")
                        || tag.length() == 2
                        && (name.equals("d") || name.equals("title")
                        || name.equals("e") && value.matches("[0-9a-fA-F]{64}")
                        || name.equals("a") && value.length() <= 2000 && value.matches(
                        "[0-9]+:[0-9a-fA-F]{64}:.+"));
                if (!allowed)
                    throw new IllegalArgumentException("Invalid pinned media reference.");
            }
            return;
        }
        if (ownerMedia) {
            // A missing service tag yields an empty URI whose host is null, and the host check
            // below rejects it.
            URI target = new URI(one("service"));
            // Exactly six tags, with all six names checked here found once by one(), leaves no
            // room for another tag. expiration must be created_at plus 604800 seconds, so
            // created_at 1000 needs "605800". The service URI must be http or https, have a host,
            // and carry no user info, query or fragment.
            if (tags.length() != 6
                    || !content.equals("Authorize LFL Backend Control metadata update")
                    || !one("t").equals("lfl-backend-control")
                    || !one("operation").equals("update_recording")
                    || !one("a").matches("30311:[0-9a-f]{64}:.+")
                    || !one("payload").matches("[0-9a-f]{64}")
                    || !one("expiration").equals(Long.toString(createdAt + 604_800))
                    || target.getHost() == null
                    || (!"https".equals(target.getScheme()) && !"http".equals(target.getScheme()))
                    || target.getUserInfo() != null || target.getQuery() != null
                    || target.getFragment() != null)
                throw new IllegalArgumentException("Invalid recording update.");
            // one() reads only the second entry, so without this check extra entries would go
            // unchecked.
            for (int index = 0; index < tags.length(); index++)
                if (tags.getJSONArray(index).length() != 2)
                    throw new IllegalArgumentException("Invalid recording authorization tag.");
            return;
        }
        if ("viewerPresence".equals(action)) {
            // These tags are read by position, so order matters: the a reference comes first,
            // lfl_joined_at second and client third.
            JSONArray room = tags.getJSONArray(0);
            JSONArray joinedAt = tags.getJSONArray(1);
            JSONArray client = tags.getJSONArray(2);
            // lfl_joined_at must be 1 to 11 digits with no leading zero and at most 60 seconds
            // after created_at; with created_at 1000, 1060 passes and 1061 fails.
            if (kind != 10312 || !content.isEmpty() || tags.length() != 3
                    || room.length() != 4 || !"a".equals(room.getString(0))
                    || !room.getString(1).matches("30311:[0-9a-f]{64}:.{1,1024}")
                    || !room.getString(2).isEmpty() || !"root".equals(room.getString(3))
                    || joinedAt.length() != 2
                    || !"lfl_joined_at".equals(joinedAt.getString(0))
                    || !joinedAt.getString(1).matches("[1-9][0-9]{0,10}")
                    || Long.parseLong(joinedAt.getString(1)) > createdAt + 60
                    || client.length() != 4 || !"client".equals(client.getString(0))
                    || !"LFL".equals(client.getString(1))
                    || !("31990:"
                    + "f9f64238b262b1bcc39356b377acc9b17ede1d57ad949ee7f9dd1ef6b74f892d:lfl")
                    .equals(client.getString(2))
                    || !"wss://relay.fenmeria.com".equals(client.getString(3)))
                throw new IllegalArgumentException("Invalid viewer presence.");
            return;
        }
        if ("connectEvent".equals(action)) {
            String mode = one("lfl-connect");
            String dTag = one("d");
            String requestId = one("e");
            // A known mode makes exactly one of request or response true. An unknown mode fails
            // the !(request || response) test before the d-tag pattern is built from it.
            boolean request = "request".equals(mode);
            boolean response = Arrays.asList("accept", "decline", "disconnect").contains(mode);
            // The d tag embeds the mode. A request needs 32 hex characters after
            // "lfl-connect-v0:request:". A response needs the referenced e id followed by a colon
            // and 16 hex characters, as in "lfl-connect-v0:accept:<e>:" plus 16 hex.
            if (kind != 30078 || !content.isEmpty() || !one("p").matches("[0-9a-f]{64}")
                    || !requestId.matches("[0-9a-f]{64}") || !(request || response)
                    || !dTag.matches("lfl-connect-v0:" + mode + ":"
                    + (request ? "[0-9a-f]{32}" : requestId + ":[0-9a-f]{16}")))
                throw new IllegalArgumentException(
                        "Invalid Connect event.");
            for (int index = 0; index < tags.length(); index++) {
                JSONArray tag = tags.getJSONArray(index);
                String name = tag.getString(0);
                // Requests may also carry amount and lfl-connect-expires, and responses may carry
                // payment; any other tag name is rejected.
                if (!Arrays.asList("d", "lfl-connect", "p", "e", "relays", "client",
                        request ? "amount" : "payment").contains(name)
                        && !(request && "lfl-connect-expires".equals(name)))
                    throw new IllegalArgumentException(
                            "Unexpected Connect tag.");
                // The e marker depends on the mode: requests mark it "payment" and responses mark
                // it "request".
                if ("e".equals(name) && (tag.length() != 4 || !tag.getString(2).isEmpty()
                        || !(request ? "payment" : "request")
                        .equals(tag.getString(3))))
                    throw new IllegalArgumentException("Invalid Connect reference.");
                if ("lfl-connect".equals(name) && (tag.length() != 3
                        || !"lfl-connect-v0".equals(tag.getString(2))))
                    throw new IllegalArgumentException("Wrong Connect schema.");
            }
            // A request fixes amount at "21000" and expiry at created_at plus 1209600 seconds (14
            // days), so created_at 1000 needs "1210600".
            if ((request && (!"21000".equals(one("amount")) || !Long.toString(
                    createdAt + 14 * 86_400L).equals(one("lfl-connect-expires"))))
                    || (response && !one("payment").matches("[0-9a-f]{64}")))
                throw new IllegalArgumentException("Invalid Connect payment reference.");
            return;
        }
        if ("dayBoost".equals(action)) {
            // content must parse as a JSON object; otherwise the parse throws here before any
            // field is checked.
            JSONObject body = new JSONObject(content);
            // Requires exactly two tags, method and u, with POST to the fixed endpoint, and a body
            // holding exactly request_token, pubkey and days.
            if (!login || tags.length() != 2 || !one("method").equals("POST")
                    || !one("u").equals(
                    "https://engine.fenmeria.com/streamdays/api/day-boost.php")
                    || body.length() != 3
                    || !body.getString("request_token").matches("[0-9a-f]{64}")
                    || !body.getString("pubkey").matches("[0-9a-f]{64}")
                    // getInt accepts 7.9, so reject anything except the exact contract value.
                    || !(body.get("days") instanceof Integer) || body.getInt("days") < 1
                    || body.getInt("days") > 21)
                throw new IllegalArgumentException("Invalid Stream Days request.");
            return;
        }
        if ("backendTopup".equals(action)) {
            // matches covers the whole URL, so amount must be the only query parameter, with 1 to
            // 15 digits and no leading zero; "amount=0" and "amount=01" both fail.
            if (!login || !content.isEmpty() || tags.length() != 2
                    || !one("method").equals("GET")
                    || !one("u").matches(
                            "https://[a-z0-9.-]+/api/v1/topup\\?amount=[1-9][0-9]{0,14}"))
                throw new IllegalArgumentException("Invalid backend invoice request.");
            return;
        }
        if ("backendRead".equals(action)) {
            // Has the same shape as the top-up check, but the URL may carry no query string at
            // all.
            if (!login || !content.isEmpty() || tags.length() != 2
                    || !one("method").equals("GET")
                    || !one("u").matches("https://[a-z0-9.-]+/api/v1/account"))
                throw new IllegalArgumentException("Invalid backend account read.");
            return;
        }
        // This branch handles the login kind under sign or any other action not handled above.
        if (login) {
            String body = "{\"action\":\"create_lfl_session\"}";
            // payload must be the hex SHA-256 of this fixed body and u must be origin plus the
            // session path, so the signed request fits only that one POST.
            if (!content.isEmpty() || !one("u").equals(origin + "/live/api/auth_session.php")
                    || !one("method").equals("POST")
                    || !one("payload").equals(DeviceAccount.hex(hash(body)))
                    || !one("challenge").matches("[0-9a-f]{64}"))
                throw new IllegalArgumentException("Invalid sign-in request.");
            return;
        }
        // The remaining checks apply to the sign-path kinds; kind 1 gets only the shared checks
        // above.
        if (kind == 9734 && (!one("p").matches("[a-f0-9]{64}")
                || !one("amount").matches("[1-9][0-9]{0,15}")))
            throw new IllegalArgumentException("Invalid zap recipient or amount.");
        // room was filled from the "a" tag above; chat content must also be non-blank.
        if (kind == 1311 && (content.trim().isEmpty()
                || !room.matches("(30311|30312):[a-f0-9]{64}:.+")))
            throw new IllegalArgumentException("Invalid live chat comment.");
        if ((kind == 1111 || kind == 6 || kind == 16 || kind == 7)
                && !one("e").matches("[a-f0-9]{64}"))
            throw new IllegalArgumentException("Missing note reference.");
    }

    /**
     * True only for ownerMedia with kind 30005, or sign with kinds 1, 6, 7, 16, 1311 or 1111; zap,
     * sign-in and every other pairing return false.
     */
    static boolean routine(String scope, int kind) {
        boolean media = "ownerMedia".equals(scope) && kind == 30005;
        boolean post = "sign".equals(scope)
                && (kind == 1 || kind == 6 || kind == 7 || kind == 16
                || kind == 1311 || kind == 1111);
        return media || post;
    }

    /**
     * Maps the kind to a short label; kind 1 becomes Quote when any tag is named q. Tag entries
     * are known to be strings because the constructor checked them.
     */
    String action() throws Exception {
        if (kind == 9734) return "Request zap invoice";
        if (kind == 27235) return "Sign in";
        if (kind == 27237) return "Change recording URL";
        if (kind == 30005) return "Update pinned media";
        // Appends the lfl-connect mode, giving for example "Connect · accept".
        if (kind == 30078) return "Connect \u00b7 " + one("lfl-connect");
        if (kind == 10312) return "Share viewer presence";
        if (kind == 7) return "React";
        if (kind == 6 || kind == 16) return "Boost";
        if (kind == 1311) return "Post comment";
        if (kind == 1111) return "Post reply";
        for (int i = 0; i < tags.length(); i++)
            if ("q".equals(tags.getJSONArray(i).getString(0))) return "Quote";
        return "Publish note";
    }

    String preview(String origin) throws Exception {
        return preview(origin, "");
    }

    /**
     * Kinds without a branch below simply show their content.
     */
    String preview(String origin, String profileName) throws Exception {
        if (login) return origin;
        if (kind == 30005)
            return "Pinned items after saving: " + (tags.length() - 3);
        if (kind == 27237) {
            // split with limit 3 keeps any colons in the identifier, so "30311:<hex>:a:b" shows
            // "a:b".
            return "Update the recording link for stream " + one("a").split(":", 3)[2]
                    + " on " + one("service");
        }
        if (kind == 30078) return "Account: " + one("p");
        if (kind == 9734) {
            // The amount tag is divided by 1000 and trailing zeros are dropped, so "21000" shows
            // 21 and "1500" shows 1.5.
            String amount = new BigDecimal(one("amount")).movePointLeft(3).stripTrailingZeros()
                    .toPlainString();
            String recipient = one("p");
            String name = profileName;
            // With no profile name, or one that just repeats the key, the 64-character key is
            // shortened to its first 8 and last 6 characters around an ellipsis.
            if (name.isEmpty() || name.equalsIgnoreCase(recipient))
                name = recipient.substring(0, 8) + "\u2026" + recipient.substring(58);
            return amount + " sats to " + name + (content.isEmpty() ? "" : "\n\n" + content);
        }
        return content;
    }

    /**
     * Returns the second entry of the single tag with this name, or an empty string when there is
     * none; a second match throws, so callers never get an ambiguous value.
     */
    String one(String name) throws Exception {
        String found = null;
        for (int index = 0; index < tags.length(); index++) {
            JSONArray tag = tags.getJSONArray(index);
            if (!name.equals(tag.getString(0))) continue;
            if (found != null) throw new IllegalArgumentException("Duplicate event tag.");
            found = tag.getString(1);
        }
        return found == null ? "" : found;
    }

    private static byte[] hash(String value) throws Exception {
        return MessageDigest.getInstance("SHA-256")
                .digest(value.getBytes(StandardCharsets.UTF_8));
    }

    private static String quote(String value) {
        StringBuilder out = new StringBuilder("\"");
        for (int index = 0; index < value.length(); index++) {
            char current = value.charAt(index);
            switch (current) {
                case '"' -> out.append("\\\"");
                case '\\' -> out.append("\\\\");
                case '\b' -> out.append("\\b");
                case '\f' -> out.append("\\f");
                case '\n' -> out.append("\\n");
                case '\r' -> out.append("\\r");
                case '\t' -> out.append("\\t");
                default -> {
                    // Preserve non-ASCII text but keep JSON escaping deterministic.
                    if (Character.isHighSurrogate(current) && index + 1 < value.length()
                            && Character.isLowSurrogate(value.charAt(index + 1)))
                        out.append(current).append(value.charAt(++index));
                    else if (current < 32 || Character.isSurrogate(current))
                        out.append(String.format(Locale.ROOT, "\\u%04x", (int) current));
                    else out.append(current);
                }
            }
        }
        return out.append('"').toString();
    }

    /**
     * The id is computed from the stored fields, and the same tags object goes into the result, so
     * the id and signature cover exactly what is returned. signSchnorr gets 32 fresh random bytes
     * as auxiliary randomness.
     */
    JSONObject sign(byte[] privateKey) throws Exception {
        String author = DeviceAccount.pubkey(privateKey);
        byte[] eventHash = id(author, createdAt, kind, tags, content);
        byte[] signature = Secp256k1.get().signSchnorr(
                eventHash, privateKey, DeviceAccount.random32());
        return new JSONObject().put("pubkey", author).put("created_at", createdAt)
                .put("kind", kind).put("tags", tags).put("content", content)
                .put("id", DeviceAccount.hex(eventHash))
                .put("sig", DeviceAccount.hex(signature));
    }

    /** The event id: the SHA-256 of the serialized event. */
    static byte[] id(String author, long createdAt, int kind, JSONArray tags, String content)
            throws Exception {
        // Serializes to [0,"author",created_at,kind,[[tag entries],...],"content"] with no spaces,
        // for example [0,"ab",1000,7,[["e","cd"]],"+"]. Numbers are written as plain decimals and
        // every string goes through quote().
        StringBuilder serial = new StringBuilder("[0,").append(quote(author)).append(',')
                .append(createdAt).append(',').append(kind).append(",[");
        for (int index = 0; index < tags.length(); index++) {
            if (index > 0) serial.append(',');
            serial.append('[');
            JSONArray tag = tags.getJSONArray(index);
            for (int part = 0; part < tag.length(); part++) {
                if (part > 0) serial.append(',');
                serial.append(quote(tag.getString(part)));
            }
            serial.append(']');
        }
        return hash(serial.append("],").append(quote(content)).append(']').toString());
    }
}
