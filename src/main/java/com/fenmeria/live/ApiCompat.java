/*
 * Wraps framework constructors and methods that exist only on newer API levels, so callers can
 * reach them from behind their own SDK checks. Each method forwards its arguments to a single
 * framework call and returns that call's result.
 */
package com.fenmeria.live;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

/**
 * Framework calls that only exist on newer API levels, kept out of the
 * classes that guard them with SDK checks.
 */
public final class ApiCompat {
    /**
     * The private constructor blocks instantiation, since the class only holds static forwarders.
     */
    private ApiCompat() {}

    public static Notification.Builder newNotificationBuilder(Context context, String channel) {
        return new Notification.Builder(context, channel);
    }

    public static NotificationChannel newNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    /**
     * Uses the four-argument startForeground that takes a foreground type mask; VoiceRoomService
     * calls this only after checking for API 29 or later.
     */
    public static void startForeground(
            VoiceRoomService service, int id, Notification notification, int type) {
        service.startForeground(id, notification, type);
    }

    public static ComponentName startForegroundService(
            WebViewActivity activity, Intent service) {
        return activity.startForegroundService(service);
    }

    public static void setRecentsScreenshotEnabled(AccountActivity activity, boolean enabled) {
        activity.setRecentsScreenshotEnabled(enabled);
    }
}
