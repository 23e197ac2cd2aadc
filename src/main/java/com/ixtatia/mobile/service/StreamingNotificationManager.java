/*
 * Builds and posts three kinds of notification through Android's NotificationManager: a playback
 * notification whose icon, text and single action button follow a NotificationActionState,
 * reminders that may carry a downloaded picture, and alarms. Each path first registers its
 * channel, which does nothing before Android O, then fills a NotificationCompat builder and posts
 * it. The playback notification always uses the id given to the constructor, so each post replaces
 * the last one and dismissMainNotification removes it. Reminders and alarms add fixed offsets to
 * their ids to form their own.
 */
package com.ixtatia.mobile.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Log;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Builds and posts the streaming, reminder and alarm notifications. The streaming notification
 * uses a quiet channel whose id and name are the app name string; reminders and alarms use one
 * that sounds, named the app name followed by " reminder".
 */
public class StreamingNotificationManager {
    public static final String TAG = "StreamingNotificationManager";

    /**
     * Offsets that turn a reminder id or the playback id into reminder and alarm notification ids.
     * REMINDER_NOTIFICATION_ID is also the request code of the reminder's play intent.
     */
    private static final int REMINDER_NOTIFICATION_ID = 121291;
    private static final int ALARM_NOTIFICATION_ID    = 121292;
    /**
     * Used for the playback notification, channel creation and cancelAll; the reminder and alarm
     * methods fetch their own manager from the context.
     */
    private NotificationManager notificationManager;
    /**
     * Id of the playback notification and the base of the alarm notification id.
     */
    private int notificationId;
    private Notification alarmNotification;
    /**
     * With an image URL, this is set inside a Glide callback rather than during the
     * showReminderNotification call.
     */
    private Notification reminderNotification;

    public StreamingNotificationManager(NotificationManager notificationManager, int notificationId){
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    /**
     * Chooses the icon and the one action button showNotification adds. The names do not map to
     * like-named buttons: PLAY adds Resume, PAUSE adds Pause, STOP adds Stop with "live" info,
     * CANCEL adds Cancel over the buffering text, and ON_DEMAND adds a progress bar and
     * back-to-live.
     */
    enum NotificationActionState {
        CANCEL,
        STOP,
        PLAY,
        PAUSE,
        ON_DEMAND
    }

    /**
     * Zero-pads to two digits, e.g. 5 becomes "05".
     */
    private static final String TWO_DIGITS = "%02d";

    /**
     * Builds the playback notification on the quiet channel and posts it under notificationId. It
     * posts and returns the Notification only if the builder holds at least one action; otherwise
     * it logs and returns null without posting.
     */
    public Notification showNotification(Context context, String title, String body, long duration, long position, NotificationActionState state) {
        Log.i(TAG, "Requested to show notification");
        String strChannelId  = context.getString(R.string.app_name);
        createNotificationChannel(strChannelId, NotificationManager.IMPORTANCE_LOW);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, strChannelId);

        notificationBuilder.setContentTitle(title);
        // Ongoing by default, so the user cannot swipe it away; only the PLAY case clears this.
        notificationBuilder.setOngoing(true);
        // Repeated updates under the same id make no sound or peek after the first one.
        notificationBuilder.setOnlyAlertOnce(true);
        notificationBuilder.setContentText(body);
        notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
        notificationBuilder.setChannelId(strChannelId);

        // All four intents share NOTIFICATION_REQUEST_CODE. They stay separate PendingIntents only
        // because their actions differ, since extras are not part of PendingIntent identity.
        // FLAG_UPDATE_CURRENT replaces the "action" extra each time.
        PendingIntent stopPendingIntent = PendingIntent.getService(context,
                StreamerConstants.NOTIFICATION_REQUEST_CODE, new Intent(context, Streamer.class)
                        .setAction("stop")
                        .putExtra("action", Streamer.Actions.STOP), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent resumePendingIntent = PendingIntent.getService(context,
                StreamerConstants.NOTIFICATION_REQUEST_CODE, new Intent(context, Streamer.class)
                        .setAction("resume")
                        .putExtra("action", Streamer.Actions.RESUME), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent pausePendingIntent = PendingIntent.getService(context,
                StreamerConstants.NOTIFICATION_REQUEST_CODE, new Intent(context, Streamer.class)
                        .setAction("pause")
                        .putExtra("action", Streamer.Actions.PAUSE), PendingIntent.FLAG_UPDATE_CURRENT);

        PendingIntent livePendingIntent = PendingIntent.getService(context,
                StreamerConstants.NOTIFICATION_REQUEST_CODE, new Intent(context, Streamer.class)
                        .setAction("live")
                        .putExtra("action", Streamer.Actions.SWITCH_TO_LIVE), PendingIntent.FLAG_UPDATE_CURRENT);

        // Each case adds exactly one action button.
        switch (state)
        {
            case PLAY:
                // PLAY removes the posted playback notification before the new one is built. The
                // new one is not ongoing, so the user can dismiss it.
                notificationManager.cancel(notificationId);
                notificationBuilder.setOngoing(false);
                notificationBuilder.setSmallIcon(R.drawable.ic_pause_white_36dp);
                notificationBuilder.addAction(R.drawable.ic_play_arrow_white_36dp,
                        context.getString(R.string.resume), resumePendingIntent);
                break;
            case PAUSE:
                notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
                notificationBuilder.addAction(R.drawable.ic_pause_white_36dp,
                        context.getString(R.string.pause), pausePendingIntent);
                break;
            case STOP:
                notificationBuilder.setSmallIcon(R.drawable.ic_title_play);
                notificationBuilder.setContentInfo(context.getString(R.string.live));
                notificationBuilder.addAction(R.drawable.ic_stop_white_36dp,
                        context.getString(R.string.stop), stopPendingIntent);
                break;
            case CANCEL:
                // Replaces the caller's body with the buffering text. The cancel button fires the
                // same stop intent as the STOP case.
                notificationBuilder.setContentText(context.getText(R.string.buffering));
                notificationBuilder.addAction(R.drawable.ic_cancel_white_24dp,
                        context.getString(R.string.cancel), stopPendingIntent);
                break;
            case ON_DEMAND:
                // Splits milliseconds into hours, minutes and seconds. Example: 3,725,000 ms is 1
                // h 2 min 5 s and gives "01:02:05". 125,000 ms has no hours and gives "2:05", with
                // minutes left unpadded.
                long positionHours = TimeUnit.MILLISECONDS.toHours(position);
                long positionMinutes = TimeUnit.MILLISECONDS.toMinutes(position) % 60;
                long positionSeconds = TimeUnit.MILLISECONDS.toSeconds(position) % 60;
                String positionString = new StringBuilder()
                        .append(positionHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, positionHours) + ":" : "")
                        .append(positionHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, positionMinutes) : positionMinutes)
                        .append(":")
                        .append(String.format(Locale.getDefault(), TWO_DIGITS, positionSeconds))
                        .toString();
                // The duration uses the same format as the position.
                long durationHours = TimeUnit.MILLISECONDS.toHours(duration);
                long durationMinutes = TimeUnit.MILLISECONDS.toMinutes(duration) % 60;
                long durationSeconds = TimeUnit.MILLISECONDS.toSeconds(duration) % 60;
                String durationString = new StringBuilder()
                        .append(durationHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, durationHours) + ":" : "")
                        .append(durationHours > 0 ? String.format(Locale.getDefault(), TWO_DIGITS, durationMinutes) : durationMinutes)
                        .append(":")
                        .append(String.format(Locale.getDefault(), TWO_DIGITS, durationSeconds))
                        .toString();
                // The bar's maximum and progress are the raw millisecond values cast to int.
                notificationBuilder.setProgress((int) duration, (int) position, false);
                notificationBuilder.setContentInfo(positionString + " / " + durationString);
                notificationBuilder.setContentText(body);
                notificationBuilder.addAction(R.drawable.ic_action_menu_live,
                        context.getString(R.string.back_to_live), livePendingIntent);
                break;
        }

        Intent notificationIntent = new Intent(context, MainActivity.class);

        notificationBuilder
            .setContentIntent(PendingIntent.getActivity(context, 0, notificationIntent, 0));

        // Wraps MainActivity in a task stack. This replaces the content intent set just above, so
        // a tap fires this PendingIntent.
        Intent backIntent = new Intent(context, MainActivity.class);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntent(backIntent);
        notificationBuilder.setContentIntent(stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT));
        Log.w(TAG, "Notification: " + notificationBuilder.toString());
        // mActions is the support builder's action list.
        if (notificationBuilder.mActions != null && notificationBuilder.mActions.size() > 0) {
            Log.i(TAG, "Showing notification and starting foreground service");
            Notification notification = notificationBuilder.build();
            notificationManager.notify(notificationId, notification);
            return notification;
        } else {
            Log.w(TAG, "Notification was requested, but refusing to show it!");
        }
        return null;
    }

    /**
     * Registers a channel whose id and display name are both strChannelId. Android accepts
     * re-creating an existing channel id, so this can run before every post.
     */
    private void createNotificationChannel(String strChannelId, int importance)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Low importance means no sound, and then lights are switched off too. Vibration is
            // always off.
            NotificationChannel channel =
                    new NotificationChannel(strChannelId, strChannelId, importance);
            channel.enableLights(importance != NotificationManager.IMPORTANCE_LOW);
            channel.enableVibration(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Posts a reminder under reminderId + 121291. The id is cast to int first, so large ids wrap.
     * With an image URL the post happens later, when the image has loaded or failed to load.
     */
    void showReminderNotification(final Context context, String title, String info, String body, int notificationColor, boolean hideActivate, final String imageUrl, final long reminderId) {
        // The builder below starts with the app-name channel id, but setChannelId then switches it
        // to this reminder channel.
        final String strChannelId  = context.getString(R.string.app_name) + " reminder";
        // This local hides the field. The Glide callbacks capture it, which is why it is final.
        final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(strChannelId, NotificationManager.IMPORTANCE_DEFAULT);
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                context.getString(R.string.app_name));
        notificationBuilder.setContentTitle(title);
        notificationBuilder.setContentInfo(info);
        notificationBuilder.setContentText(body);
        notificationBuilder.setSmallIcon(R.drawable.ic_alarm_white_24dp);
        // Sets the light colour, 1000 ms on and 100 ms off. On Android O and later the channel's
        // light and sound settings apply instead of the builder's.
        notificationBuilder.setLights(notificationColor, 1000, 100);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId(strChannelId);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // Every reminder gets the same PendingIntent, since request code and action are fixed. It
        // serves both the Play button and a tap on the body.
        PendingIntent pendingIntent = PendingIntent.getService(context,
                REMINDER_NOTIFICATION_ID, new Intent(context, Streamer.class)
                        .setAction("play")
                        .putExtra("action", Streamer.Actions.PLAY), PendingIntent.FLAG_UPDATE_CURRENT);

        // hideActivate removes only the button; tapping the notification still fires the play
        // intent.
        if (!hideActivate)
            notificationBuilder.addAction(R.drawable.ic_play_arrow_white_36dp,
                    context.getString(R.string.play_now), pendingIntent);

        notificationBuilder.setContentIntent(pendingIntent);

        // Glide loads the image asynchronously at 400×400. A failed load posts the reminder without
        // the picture.
        if (!TextUtils.isEmpty(imageUrl)) {
            Glide.with(context)
                    .load(imageUrl)
                    .asBitmap()
                    .into(new SimpleTarget<Bitmap>(400, 400) {
                        @Override
                        public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                            // The style wraps the same builder, so style.build() yields the full
                            // reminder with the picture added.
                            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle(notificationBuilder)
                                    .bigPicture(resource);
                            reminderNotification = style.build();
                            // Example: reminderId 9 is posted as id 121300. A later reminder with
                            // the same id replaces it.
                            notificationManager.notify((int) reminderId + REMINDER_NOTIFICATION_ID, reminderNotification);
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            reminderNotification = notificationBuilder.build();
                            notificationManager.notify((int) reminderId + REMINDER_NOTIFICATION_ID, reminderNotification);
                        }
                    });
        } else {
            reminderNotification = notificationBuilder.build();
            notificationManager.notify((int) reminderId + REMINDER_NOTIFICATION_ID, reminderNotification);
        }
    }

    /**
     * Posts an alarm with the given bitmap as large icon on the sounding reminder channel. It uses
     * id notificationId + 121292, so a repeat call replaces the previous alarm.
     */
    public void showAlarmNotification(Context context, String alarmTitle, Bitmap defaultImage, int notificationColor, String reminderBody, String reminderSubject) {
        String strChannelId  = context.getString(R.string.app_name) + " reminder";
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        createNotificationChannel(strChannelId, NotificationManager.IMPORTANCE_DEFAULT);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context,
                context.getString(R.string.app_name));
        notificationBuilder.setContentTitle(alarmTitle);
        notificationBuilder.setContentText(reminderBody);
        notificationBuilder.setContentInfo(reminderSubject);
        // The subject is shown both as content info and as subtext.
        notificationBuilder.setSubText(reminderSubject);
        notificationBuilder.setSmallIcon(R.drawable.ic_play_arrow_white_36dp);
        notificationBuilder.setLargeIcon(defaultImage);
        notificationBuilder.setLights(notificationColor, 1000, 100);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setChannelId(strChannelId);
        notificationBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        // Tapping sends a broadcast with the bare action "play" and no target component. With
        // request code 0 and flags 0, an existing matching PendingIntent is reused unchanged.
        notificationBuilder.setContentIntent(PendingIntent.getBroadcast(context, 0, new Intent("play"), 0));
        alarmNotification = notificationBuilder.build();
        notificationManager.notify(notificationId + ALARM_NOTIFICATION_ID, alarmNotification);
    }

    /**
     * Cancels every notification this app has posted, including reminders and alarms posted
     * through other managers.
     */
    public void removeAllNotifications() {
        notificationManager.cancelAll();
    }

    /**
        * Remove the current notification from the board.
        */
    public void dismissMainNotification() {
        notificationManager.cancel(notificationId);
    }

    public int getNotificationId() {
        return notificationId;
    }
}
