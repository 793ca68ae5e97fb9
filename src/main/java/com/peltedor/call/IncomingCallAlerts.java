package com.peltedor.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

final class IncomingCallAlerts {
    /** The ring channel rings with the app's own sound at ringtone volume. */
    static void register(Context c) {
        NotificationChannel ring = new NotificationChannel(CallService.RING, "수업·친구 전화 수신", NotificationManager.IMPORTANCE_HIGH);
        ring.setSound(Uri.parse("android.resource://" + c.getPackageName() + "/" + R.raw.learnex_incoming),
                new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        c.getSystemService(NotificationManager.class).createNotificationChannel(ring);
    }
    /** The sound repeats until the call is answered, rejected or the notification times out. */
    static void repeat(Notification n) { n.flags |= Notification.FLAG_INSISTENT; }
}
