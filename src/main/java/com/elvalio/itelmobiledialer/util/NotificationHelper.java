/*
 * Builds and posts the dialer's notifications on a single channel named after the package: the
 * foreground service notice, messages, and incoming, missed and running calls. Each show method
 * first calls setContent, which stores the small icon, title, styled text and large icon in shared
 * fields, and then builds from those fields, so a build reads whatever the most recent setContent
 * stored. Fixed IDs are used: 10001 for the foreground notice, 10002 for messages, 10003 for
 * missed calls, 40006 for incoming calls and 40007 for running calls. The cancel methods remove
 * the last three by these IDs. Contact names and photos come from ContactUtils, with the phone
 * number and a default person image as fallbacks.
 */
package com.elvalio.itelmobiledialer.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.Spannable;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialer.RootActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.mobiledialer.telenor_1551956360311_87025.R;

public class NotificationHelper {

    /**
     * getInstance is not synchronized and keeps the context passed on its first call.
     */
    private static NotificationHelper instance;
    private Context context;
    private Bitmap defaultLargeIcon;
    /**
     * Null means no large icon. buildNotification branches on this, and showForegroundNotification
     * sets it to null.
     */
    private Bitmap largeIcon = null;
    private int smallIcon;
    private String title;
    private Spannable text;

    private NotificationManager notificationManager;

    private String channelId;

    private NotificationHelper(Context context) {
        this.context = context;
        // This bitmap is decoded once and reused as the fallback contact photo.
        defaultLargeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.person);
        notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The package name is the channel id for every builder. The channel itself exists only on
        // O and later.
        channelId = this.context.getPackageName();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created with IMPORTANCE_DEFAULT. Notifications on this channel follow
            // that importance on O and later, whatever priority or defaults a builder sets.
            NotificationChannel chan = new NotificationChannel(channelId, "Notification", NotificationManager.IMPORTANCE_DEFAULT);
            chan.setLightColor(Color.GREEN);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(chan);
            }
        }
    }

    private Notification buildNotification(int typeKey) {

        // SINGLE_TOP with CLEAR_TOP brings an existing RootActivity to the top and reuses it
        // instead of stacking a new one. typeKey 0 adds the "hi" extra, and any other value adds
        // "missed".
        Intent intent = new Intent(context, RootActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        if (typeKey == 0) {
            intent.putExtra("hi", "im");
        } else {
            intent.putExtra("missed", "missed");
        }

        // typeKey is passed on as the PendingIntent flags
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, typeKey | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId);
        // The two branches differ only in whether setLargeIcon is called.
        if (largeIcon != null) {
            b.setContentIntent(contentIntent);
            b.setLargeIcon(largeIcon);
            b.setSmallIcon(smallIcon);
            b.setContentTitle(title);
            b.setContentText(text);
            b.setTicker(title + " : " + text);
            b.setColor(context.getResources().getColor(R.color.appGreen));
            b.setLights(Color.GREEN, 500, 500);
        } else {
            b.setContentIntent(contentIntent);
            b.setSmallIcon(smallIcon);
            b.setContentTitle(title);
            b.setContentText(text);
            b.setTicker(title + " : " + text);
            b.setColor(context.getResources().getColor(R.color.appGreen));
            b.setLights(Color.GREEN, 500, 500);
        }
        Notification notification = b.build();
        // These defaults and flags are added after build(): sound and vibration, removal when
        // tapped, and lights.
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        return notification;
    }

    public static NotificationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new NotificationHelper(context);
        }

        return instance;
    }

    private void setContent(int smallIcon, String title, String text, Bitmap largeIcon) {
        this.smallIcon = smallIcon;
        this.title = title;
        this.largeIcon = largeIcon;
        // The plain text is converted to a Spannable by StyledText before it is stored, and every
        // builder reads it from this field.
        this.text = StyledText.toSpannable(context, text);
    }

    /**
     * Called from DialerService.onCreate: keeps the service in the foreground, with the ongoing
     * "Application Running" notification, for as long as it runs (onDestroy stops it).
     */
    public void onCreateHelper(DialerService service) {
        showForegroundNotification(service);
    }

    /**
     * Posts a message notification with the given title and text (the group and message events
     * of DialerService.showNotification). It shares ID 10002 with showMessageNotification, so the
     * newest message replaces the previous one; tapping it opens the app on its messages.
     */
    public void setContent(String title, String message) {
        setContent(R.drawable.favicon, title, message, defaultLargeIcon);
        notificationManager.notify(10002, buildNotification(0));
    }

    public void cancelIncomingCallNotification() {
        // 40006 is the ID that showIncomingCallNotification posts under.
        notificationManager.cancel(40006);
    }

    public void cancelMissedCallNotification() {
        // 10003 is the ID that showMissedCallNotification posts under.
        notificationManager.cancel(10003);
    }

    public void cancelRunningCallNotification() {
        // 40007 is the ID that showRunningCallNotification posts under.
        notificationManager.cancel(40007);

    }

    public void showForegroundNotification(Service service) {
        String title = context.getString(R.string.app_name);
        // Passing null clears largeIcon, so the next buildNotification takes the branch without a
        // large icon unless another setContent runs first.
        setContent(R.drawable.favicon, title, "Application Running", null);

        Intent intent = new Intent(context, RootActivity.class);
        // Request code 0 with only FLAG_IMMUTABLE, so this reuses any existing PendingIntent for
        // RootActivity that has the same intent filter.
        intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, channelId);
        b.setContentIntent(contentIntent);
        b.setSmallIcon(smallIcon);
        b.setContentTitle(this.title);
        b.setContentText(text);
        b.setColor(context.getResources().getColor(R.color.appGreen));
        b.setLights(Color.GREEN, 500, 500);

        Notification notification = b.build();
        // FLAG_ONGOING_EVENT keeps the notice from being swiped away. Its ID 10001 differs from
        // every other notice here, so the others never replace it.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;

        service.startForeground(10001, notification);
    }

    public void showMessageNotification(String phone, String message) {
        String name = ContactUtils.getContactDisplayName(context, phone);
        Bitmap img = ContactUtils.getContactPhoto(context, phone);
        // A missing photo falls back to the default person bitmap before it is cropped to a
        // circle. The later null check keeps the default if toCircleBitmap returns null.
        img = ContactUtils.toCircleBitmap(img == null ? defaultLargeIcon : img);

        setContent(R.drawable.favicon, (name != null ? name : phone), StyledText.toSpannable(context, message).toString(), (img == null ? defaultLargeIcon : img));
        notificationManager.notify(10002, buildNotification(0));
    }

    public void showIncomingCallNotification(String phone) {
        String name = ContactUtils.getContactDisplayName(context, phone);
        Bitmap img = ContactUtils.getContactPhoto(context, phone);
        img = ContactUtils.toCircleBitmap(img == null ? defaultLargeIcon : img);

        // The Spannable built by setContent is used directly by the builder below, which does not
        // go through buildNotification.
        setContent(R.drawable.favicon, (name != null ? name : phone), context.getString(R.string.incoming_call), img);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Intent cancelIntent = new Intent(context, CallFrameGUIActivity.class);
        Intent answerIntent = new Intent(context, CallFrameGUIActivity.class);

        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        cancelIntent.putExtra("app.intent.incoming_call", "dismiss");
        // This PendingIntent only backs the Cancel action. No full-screen intent is set on the
        // builder.
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, 1005, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        answerIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        answerIntent.putExtra("app.intent.incoming_call", "accept");
        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 1004, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), cancelPendingIntent);
        builder.addAction(R.drawable.ic_call, context.getString(R.string.accept_button), answerPendingIntent);
        // Tapping the notification body sends the same "accept" intent as the Accept button.
        builder.setContentIntent(answerPendingIntent);
        // Ongoing keeps the notice from being swiped away, and onlyAlertOnce stops a repost under
        // the same ID from sounding again.
        builder.setOngoing(true);
        builder.setOnlyAlertOnce(true);

        builder.setColor(context.getResources().getColor(R.color.appGreen));
        Log.d("morwen", "buildIncomingCallNotification()");
        builder.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        // BigTextStyle shows the full title and text when the notice is expanded.
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        builder.setStyle(style);

        Notification notification = builder.build();

        Log.d("morwen", "buildIncomingCallNotification()");

        notificationManager.notify(40006, notification);

    }

    public void showMissedCallNotification(String phone) {
        String name = ContactUtils.getContactDisplayName(context, phone);
        Bitmap img = ContactUtils.getContactPhoto(context, phone);
        img = ContactUtils.toCircleBitmap(img == null ? defaultLargeIcon : img);

        setContent(R.drawable.favicon, context.getString(R.string.missed_call), (name != null ? name : phone), (img == null ? defaultLargeIcon : img));
        notificationManager.notify(10003, buildNotification(1));
    }

    /**
     * This works like the incoming-call notice, but it uses request codes 1006 and 1007 and the
     * "app.intent.running_call" key. Only the Cancel action is added, and tapping the body sends
     * the "accept" intent.
     */
    public void showRunningCallNotification(String phone) {

        String name = ContactUtils.getContactDisplayName(context, phone);
        Bitmap img = ContactUtils.getContactPhoto(context, phone);
        img = ContactUtils.toCircleBitmap(img == null ? defaultLargeIcon : img);

        setContent(R.drawable.favicon, (name != null ? name : phone), context.getString(R.string.ongoing_call), img);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        Intent answerIntent = new Intent(context, CallFrameGUIActivity.class);
        Intent cancelIntent = new Intent(context, CallFrameGUIActivity.class);

        answerIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        answerIntent.putExtra("app.intent.running_call", "accept");
        PendingIntent answerPendingIntent = PendingIntent.getActivity(context, 1006, answerIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        cancelIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        cancelIntent.putExtra("app.intent.running_call", "dismiss");
        PendingIntent cancelPendingIntent = PendingIntent.getActivity(context, 1007, cancelIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        if (largeIcon != null) builder.setLargeIcon(largeIcon);
        builder.setSmallIcon(smallIcon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.addAction(R.drawable.ic_end_call, context.getString(R.string.button_cancel), cancelPendingIntent);
        builder.setOngoing(true);
        builder.setContentIntent(answerPendingIntent);
        builder.setOnlyAlertOnce(true);

        builder.setColor(context.getResources().getColor(R.color.appGreen));
        // A pattern of just {0} waits zero milliseconds and has no vibrate segment, so the notice
        // does not vibrate.
        builder.setVibrate(new long[]{0});
        builder.setPriority(Notification.PRIORITY_LOW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(Notification.CATEGORY_CALL);
        }

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(title);
        style.bigText(text);
        builder.setStyle(style);

        Notification notification = builder.build();
        // DEFAULT_LIGHTS is added after build(), so only the default lights apply, not the default
        // sound.
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        notificationManager.notify(40007, notification);
        Log.d("morwen", "CustomNotification showRunningCallNotification() end");

    }
}
