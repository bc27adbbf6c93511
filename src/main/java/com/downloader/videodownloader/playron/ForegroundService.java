/*
 * Runs as a foreground service that posts a download notification with a custom layout and starts
 * the download task. Each start command rebuilds the notification and calls startForeground, and a
 * VideoDownloaderClass task is started only when the intent carries no downloading extra. The
 * manager, builder and views are public static fields, so other classes reach the same
 * notification once onStartCommand has run.
 */
package com.downloader.videodownloader.playron;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.downloader.downloader.R;

public class ForegroundService extends Service {
    private final String downloadService_channel_id = "DownloadService_channel_id";
    // *** Static variables ***
    public static NotificationManager manager;
    public static NotificationCompat.Builder NOTIFICATION_BUILDER;
    public static RemoteViews notificationViews;
    /**
     * Fixed id passed to startForeground; a later notification posted under the same id replaces
     * this one.
     */
    public static final int DOWNLOAD_NOTIFICATION_ID = 77;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }



    @Override
    public void onCreate() {
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * START_NOT_STICKY means the system does not recreate the service after killing it unless new
     * start intents are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        generateDownloadingNotification();
        if(intent.getStringExtra("downloading")==null){
            new VideoDownloaderClass(this).execute();
        }

        return START_NOT_STICKY;
    }



    /**
     * Channels exist only from Android 8.0, API 26; the channel must exist before a notification
     * using its id is posted, and creating an existing one again changes nothing.
     */
    private void buildNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            String channelId = downloadService_channel_id;
            String channelName = "notification_downloader";

            NotificationChannel channel = new NotificationChannel(channelId,
                    channelName, NotificationManager.IMPORTANCE_HIGH);

            getSystemService(NotificationManager.class)
                    .createNotificationChannel(channel);
        }
    }

    private void generateDownloadingNotification() {

        notificationViews = new RemoteViews(getPackageName(),R.layout.download_notification);
       buildNotificationChannel();

        Intent notificationIntent = new Intent(this, DownloadinActivity.class);
        @SuppressLint("UnspecifiedImmutableFlag") PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, 0);

        NOTIFICATION_BUILDER = new NotificationCompat.Builder(this,downloadService_channel_id)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCustomContentView(notificationViews)
                .setTicker(getString(R.string.app_name))
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setOnlyAlertOnce(true);


        // A service started with startForegroundService must call this soon after starting or the
        // system raises an error; calling it at the start of onStartCommand meets that.
        startForeground(DOWNLOAD_NOTIFICATION_ID, NOTIFICATION_BUILDER.build());

    }


}
