/*
 * Receives Firebase push messages and routes them by their type field: learning data goes to
 * LearningNotificationClient, booking notices become local notifications, and incoming calls start
 * CallService in the foreground. New tokens are registered through LearningNotificationClient.
 * Failures while handling a message are swallowed, so a bad payload is simply dropped.
 */
package com.peltedor.call;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

public class CallMessagingService extends FirebaseMessagingService {
  @Override public void onNewToken(String token) { LearningNotificationClient.register(this, token); }

  @Override public void onMessageReceived(RemoteMessage remote) {
    if ("learning".equals(remote.getData().get("type"))) {
      LearningNotificationClient.receive(this, remote.getData());
      return;
    }
    if ("booking".equals(remote.getData().get("type"))) { bookingNotice(remote); return; }
    // Learning and booking messages return before this check, so turning off incoming calls does
    // not silence them.
    if (!IncomingCallPolicy.enabled(getSharedPreferences("call", MODE_PRIVATE))) return;
    if (!"incoming".equals(remote.getData().get("type"))) return;
    try {
      JSONObject payload = new JSONObject(remote.getData());
      // Friend calls also need the receiving friend permission.
      if ("friend".equals(payload.optString("kind")) && !FriendPermissions.get(this, "receiving")) return;
      // A missing expiresAt reads as 0 and counts as expired.
      if (payload.optLong("expiresAt") < System.currentTimeMillis()) return;
      Intent intent = new Intent(this, CallService.class).setAction("push").putExtra("payload", payload.toString());
      startForegroundService(intent);
    } catch (Exception ignored) {}
  }

  static boolean validBookingNotice(JSONObject payload, String account, long now) {
    // The stored account must be set and equal the payload's, the notice unexpired, and bookingId
    // exactly 36 hex digits or hyphens. Example: a standard hyphenated UUID matches.
    return !account.isEmpty() && account.equals(payload.optString("accountId")) &&
        payload.optLong("expiresAt") > now &&
        payload.optString("bookingId").matches("[a-fA-F0-9-]{36}");
  }

  void bookingNotice(RemoteMessage remote) {
    try {
      JSONObject payload = new JSONObject(remote.getData());
      String account = getSharedPreferences("call", MODE_PRIVATE).getString("accountId", "");
      if (!validBookingNotice(payload, account, System.currentTimeMillis())) return;
      // From Android 13 posting needs runtime permission; without it the notice is dropped
      // silently.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return;
      NotificationManager manager = getSystemService(NotificationManager.class);
      // Recreating a channel with an existing id is allowed, so calling this on every notice is
      // harmless.
      manager.createNotificationChannel(new NotificationChannel(
          "lesson-bookings", "예약 및 수업 알림", NotificationManager.IMPORTANCE_DEFAULT));

      // Any event other than the three named ones keeps the confirmation title.
      String event = payload.optString("event"), title = "예약이 확정됐어요";
      if (event.equals("reminder")) title = "5분 뒤 수업이 시작돼요";
      else if (event.equals("rescheduled")) title = "예약 시간이 변경됐어요";
      else if (event.equals("cancelled")) title = "예약 취소 · 수강권 반환";

      SimpleDateFormat format = new SimpleDateFormat("MM월 dd일 HH:mm", Locale.KOREA);
      // Start times are shown in Seoul time regardless of device zone; a missing startsAt formats
      // as the epoch.
      format.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
      Intent open = new Intent(this, BookingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
      // The same value is both request code and notification id, so a repeated noticeId replaces
      // its earlier notification.
      int requestCode = payload.optString("noticeId").hashCode();
      PendingIntent action = PendingIntent.getActivity(this, requestCode, open,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      manager.notify(requestCode, new NotificationCompat.Builder(this, "lesson-bookings")
          .setSmallIcon(android.R.drawable.ic_menu_my_calendar)
          .setContentTitle(title).setContentText(format.format(new Date(payload.optLong("startsAt"))) + " · 예약 내역 확인")
          .setContentIntent(action).setAutoCancel(true)
          .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).build());
    } catch (Exception ignored) {}
  }
}
