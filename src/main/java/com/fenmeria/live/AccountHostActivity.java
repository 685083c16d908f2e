/*
 * Base class for account activities that holds short-lived permission grants and declares the
 * abstract attach, detach and send hooks. Reply grants are random 64-hex tokens keyed by kind and
 * origin and tied to a requester key; a single chat grant is tied to one origin, author and room.
 * A check succeeds only when the token and every bound value match what the latest grant call
 * stored.
 */
package com.fenmeria.live;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

abstract class AccountHostActivity extends Activity {

    static AccountHostActivity current;
    // Maps "kind:origin" to "requesterPubkey:grant".
    private final Map<String, String> replyGrants = new HashMap<>();
    // A chat grant is bound to one origin, author and room.
    private String chatGrant, chatOrigin, chatAuthor, chatRoom;

    /**
     * One grant per kind and origin. A new call replaces the earlier requester and grant.
     */
    String allowRequests(String origin, String requesterPubkey, int kind) {
        String grant = DeviceAccount.hex(DeviceAccount.random32());
        replyGrants.put(kind + ":" + origin, requesterPubkey + ":" + grant);
        return grant;
    }

    boolean allowsRequest(String origin, String requesterPubkey, int kind, String grant) {
        String expected = replyGrants.get(kind + ":" + origin);
        // A missing entry yields null, so the check fails when no grant was issued for that kind
        // and origin.
        return (requesterPubkey + ":" + grant).equals(expected);
    }

    void forgetReplyGrant(String origin) {
        // Drops only the kind 1111 and 9734 grants for this origin; grants for other kinds remain.
        replyGrants.remove("1111:" + origin);
        replyGrants.remove("9734:" + origin);
    }

    void clearReplyGrants() { replyGrants.clear(); }

    String allowChat(String origin, String pubkey, String room) {
        chatOrigin = origin;
        chatAuthor = pubkey;
        chatRoom = room;
        chatGrant = DeviceAccount.hex(DeviceAccount.random32());
        return chatGrant;
    }

    boolean allowsChat(String origin, String pubkey, String room, String grant) {
        // After clearChat the stored grant is null, so grant.equals fails; an empty room always
        // fails.
        return !room.isEmpty() && grant.equals(chatGrant) && origin.equals(chatOrigin)
                && pubkey.equals(chatAuthor) && room.equals(chatRoom);
    }

    void clearChat() { chatGrant = null; }

    abstract void attach(AccountActivity activity, String name);
    abstract void detach(AccountActivity activity);
    abstract boolean send(String eventJson);
}
