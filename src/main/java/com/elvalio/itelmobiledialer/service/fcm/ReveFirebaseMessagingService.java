/*
 * Handles Firebase Cloud Messaging data messages; showMessage turns each into three effects in
 * order. It hands an FcmMessageEntry to CallLogDatabase, starts a DialogActivity popup in a new
 * task, and posts a system notification that opens NotificationActivity. When a link is present,
 * the notification also gets an "open" action for it. onMessageReceived extracts title, body and
 * link from the data map and passes them to showMessage, and any exception along the way is caught
 * and logged there. onNewToken keeps the latest registration token in the "MobileDialer"
 * preferences.
 */
package com.elvalio.itelmobiledialer.service.fcm;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.util.DialerUtils;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

import app.dialer.data.db.CallLogDatabase;
import app.data.local.database.FcmMessageEntry;

public class ReveFirebaseMessagingService extends FirebaseMessagingService {
    public static boolean isRunning = false;

    /**
     * link may be empty. An empty link sets haveUrl to 0, omits the dialog's link extra and leaves
     * out the notification action, so all three outputs agree on whether a URL exists.
     */
    private void showMessage(String title, String message, String link) {
        Log.i("FCM_PUSH", "Going to create message entry!!");
        FcmMessageEntry messageEntry = new FcmMessageEntry();
        messageEntry.description = message;
        messageEntry.title = title;
        messageEntry.date = System.currentTimeMillis();
        messageEntry.checkStatus = 0;
        if (!TextUtils.isEmpty(link)) {
            messageEntry.haveUrl = 1;
        } else {
            messageEntry.haveUrl = 0;
        }
        // The entry goes to insertFcmMessage before the dialog and notification appear. It carries
        // checkStatus 0 and the current time in milliseconds.
        CallLogDatabase.getInstance(this).insertFcmMessage(messageEntry);
        Log.i("FCM_PUSH", "message entry created");

        Log.i("FCM_PUSH", "Going to create alert dialog");
        Intent alertDialogIntent = new Intent(this, DialogActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service context.
        // REORDER_TO_FRONT brings an existing DialogActivity in the task forward instead of
        // stacking another.
        alertDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        alertDialogIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        alertDialogIntent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.MESSAGE_FROM_FCM);
        alertDialogIntent.putExtra("KEY_DIALOG_MESSAGE", message);
        alertDialogIntent.putExtra("KEY_DIALOG_TITLE", title);
        if (!TextUtils.isEmpty(link)) {
            alertDialogIntent.putExtra("KEY_DIALOG_LINK", link);
        }
        startActivity(alertDialogIntent);
        Log.i("FCM_PUSH", "alert dialog created");

        Log.i("FCM_PUSH", "Going to create notification");
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The builder below posts on channel "default"; from Android 8 it must exist first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) notificationManager.createNotificationChannel(new NotificationChannel("default", getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH));
        // Each message gets its own notification id, so when ids differ a new push adds a
        // notification instead of replacing the previous one.
        int intentNotificationId = DialerUtils.randomNonNegativeInt();
        Intent intentNotificationActivity = new Intent(this, NotificationActivity.class);
        // The fixed request code with FLAG_UPDATE_CURRENT means all these notifications share one
        // PendingIntent to NotificationActivity. FLAG_IMMUTABLE states the mutability that Android
        // 12 and later require.
        PendingIntent pIntentNotificationActivity = PendingIntent.getActivity(this, 1202, intentNotificationActivity, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this,"default");
        builder.setContentIntent(pIntentNotificationActivity);
        builder.setSmallIcon(R.drawable.icon);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setLights(Color.RED, 500, 500);
        if (!TextUtils.isEmpty(link)) {
            Intent urlIntent = new Intent(Intent.ACTION_VIEW);
            urlIntent.setData(Uri.parse(link));
            // Intents that differ in their data are distinct PendingIntents, so each distinct link
            // gets its own action target despite the shared request code 1245.
            PendingIntent pIntentUrl = PendingIntent.getActivity(this, 1245, urlIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            builder.addAction(R.drawable.ic_action_open, "open", pIntentUrl);
        }

        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(title);
        bigTextStyle.setSummaryText("Update");
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);

        // Tapping does not dismiss the notification. MAX priority matters before Android 8, where
        // channels do not exist; after that, the channel's IMPORTANCE_HIGH governs.
        builder.setAutoCancel(false);
        builder.setPriority(Notification.PRIORITY_MAX);
        Notification notification = builder.build();
        // Sound, vibration and lights are added to the built notification. On Android 8 and later,
        // the channel's settings decide these instead.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notificationManager.notify(intentNotificationId, notification);
        Log.i("FCM_PUSH", "notification created");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        try {
            // Only data messages are handled, and a message with an empty data map is ignored.
            // Absent keys leave their field as the empty string, which showMessage treats as no
            // link or blank text.
            if (remoteMessage.getData().size() > 0) {
                String url = "", title = "", message = "";
                if (remoteMessage.getData().containsKey("link")) {
                    url = remoteMessage.getData().get("link");
                }
                if (remoteMessage.getData().containsKey("title")) {
                    title = remoteMessage.getData().get("title");
                }
                if (remoteMessage.getData().containsKey("body")) {
                    message = remoteMessage.getData().get("body");
                }

                Log.i("FCM_PUSH", "From: " + remoteMessage.getFrom() + " message: " + message + " title: " + title + " link: " + url);
                showMessage(title,message,url);
            }
        } catch (Exception ex) {
            Log.e("FCM_PUSH", "Exception parsing notification", ex);
            ex.printStackTrace();
        }
    }

    @Override
    public void onNewToken(String s) {
        Log.e("FCM_PUSH", "New Token: " + s);
        if (s != null) {
            SharedPreferences prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);
            String existingToken = prefs.getString("gcm_registration_id", "");
            if (!existingToken.equals(s)) {
                prefs.edit().putString("gcm_registration_id", s).apply();
            }
        }
        Log.e("FCM_PUSH", "sendRegistrationToServer: " + s);
    }
}
