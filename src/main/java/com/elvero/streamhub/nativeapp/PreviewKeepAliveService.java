/*
 * Runs a foreground service whose whole job is to post one ongoing, low-importance notification
 * and hold foreground state while the preview plays. Each start command does the same steps in
 * order. It ensures the channel exists, builds a tap intent that reopens MainActivity, and builds
 * a single action that broadcasts STOP_PREVIEW to this package only. It then calls startForeground
 * with that notification. The service cannot be bound, and it is not recreated by the system after
 * being killed.
 */
package com.elvero.streamhub.nativeapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

// Keeps the live preview going while the app is in the background. The activity starts and stops it;
// the notification's action asks the activity to stop the preview.
public final class PreviewKeepAliveService extends Service {
    /**
     * Shared by createNotificationChannel and the Notification.Builder; the two must match or the
     * notification has no channel to post to.
     */
    private static final String CHANNEL_ID = "streamhub_preview";
    /**
     * A fixed id, so every startForeground call from repeated start commands targets the same
     * notification.
     */
    private static final int NOTIFICATION_ID = 3102;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // Recreating an existing channel does not add a second one, so this can run on every start
        // command.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL_ID, "معاينة البث", NotificationManager.IMPORTANCE_LOW));
        // The launcher action and category match the home-screen entry, so a tap opens the app as
        // the launcher would; NEW_TASK is needed because the intent fires from outside any
        // activity.
        Intent open = new Intent(this, MainActivity.class).setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // setPackage makes the broadcast explicit to this app, so only receivers registered by the
        // app itself get the stop request.
        Intent stop = new Intent("com.elvero.streamhub.nativeapp.action.STOP_PREVIEW").setPackage(getPackageName());
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_streamhub)
                .setContentTitle("StreamHub")
                .setContentText("معاينة البث المباشر تعمل في الخلفية.")
                .setOngoing(true)
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .addAction(new Notification.Action.Builder(Icon.createWithResource(this, R.drawable.ic_streamhub), "إيقاف المعاينة",
                        PendingIntent.getBroadcast(this, 1, stop, PendingIntent.FLAG_IMMUTABLE)).build())
                .build();
        // From Android Q the three-argument form declares the media-playback foreground type;
        // older versions only have the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        else startForeground(NOTIFICATION_ID, notification);
        // If the system kills the service it is not restarted; it runs again only when the
        // activity starts it.
        return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
