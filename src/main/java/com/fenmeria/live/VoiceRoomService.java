/*
 * Keeps a Voice Room in the foreground: each start command rebuilds the ongoing notification from
 * the stage and host extras, promotes the service, and takes a partial wake lock the first time,
 * which onDestroy releases. Tapping the notification brings WebViewActivity back to the front.
 */
package com.fenmeria.live;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/** Keeps a Voice Room running in the foreground with an ongoing notification. */
public final class VoiceRoomService extends Service {
    private static final String CHANNEL = "lfl_voice_room";
    private PowerManager.WakeLock wakeLock;

    /**
     * The service is only started, never bound.
     */
    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent there are no extras to describe the room, so the service stops itself.
        if (intent == null) { stopSelf(); return START_NOT_STICKY; }
        boolean stage = intent.getBooleanExtra("stage", false);
        Notification.Builder b;
        // Creating an existing channel again is allowed, so this runs on every start.
        if (Build.VERSION.SDK_INT >= 26) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    ApiCompat.newNotificationChannel(CHANNEL, "Voice Rooms",
                    NotificationManager.IMPORTANCE_LOW));
            b = ApiCompat.newNotificationBuilder(this, CHANNEL);
        } else b = new Notification.Builder(this);
        // These flags reuse an existing WebViewActivity instead of stacking a new one.
        Intent open = new Intent(this, WebViewActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        b.setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(stage ? "On stage in a Voice Room" : "Listening to a Voice Room")
                .setContentText(intent.getStringExtra("host")).setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_IMMUTABLE));
        try {
            // API 29 and later need an explicit foreground type; the microphone type is added only
            // for speakers on stage and only from API 30.
            if (Build.VERSION.SDK_INT >= 29) {
                int foregroundType = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK;
                if (stage && Build.VERSION.SDK_INT >= 30) {
                    foregroundType |= ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE;
                }
                ApiCompat.startForeground(
                        this, 291, b.build(), foregroundType);
            } else startForeground(291, b.build());
            // The wake lock has no timeout and is taken once per service instance; later start
            // commands reuse it.
            if (wakeLock == null) {
                wakeLock = getSystemService(PowerManager.class).newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "FenmeRiaLive:VoiceRoom");
                wakeLock.acquire();
            }
        } catch (SecurityException | IllegalStateException e) { stopSelf(); }
        return START_NOT_STICKY;
    }

    @Override public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        stopForeground(true);
        super.onDestroy();
    }
}
