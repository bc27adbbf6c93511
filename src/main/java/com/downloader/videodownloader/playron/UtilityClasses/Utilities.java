/*
 * Static helpers and shared state for the downloader: URL checking, string splitting, filename
 * cleanup, app label lookup and notifications. updateNotification writes a download's name,
 * percentage and data text into ForegroundService's shared notification views, reposts that
 * service's notification and broadcasts an "update" action, so the service must build its
 * notification first. Failure notices use their own channel, which is created on first use on Oreo
 * and later.
 */
package com.downloader.videodownloader.playron.UtilityClasses;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.webkit.URLUtil;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.DownloadingVideoModelClass;
import com.downloader.videodownloader.playron.ForegroundService;
import com.downloader.videodownloader.playron.MainActivity;

import java.net.URL;
import java.util.ArrayList;

public class Utilities {

    public static ArrayList<DownloadingVideoModelClass> downloadFilesList = new ArrayList<>();
    public static RecyclerView.Adapter<RecyclerView.ViewHolder> ADAPTER_DOWNLOADING_VIDEOS;

    public static String DOWNLOAD_COMPLETE_CHANNEL_ID = "DownloadCompleted";
    public static String DOWNLOAD_FAILED_CHANNEL_ID = "DownloadFailed";
    public static int EXTERNAL_STORAGE_PERMISSION_CODE = 23;

    public static int USER_INTERACTION_COUNTER_LIMIT = 2;
    public static int USER_INTERACTION_COUNTER = 0;

    /**
     * Accepts text matching Android's WEB_URL pattern; otherwise it falls back to an http or https
     * prefix check plus a java.net.URL parse, so a string the pattern rejects can still pass.
     */
    public static boolean isValidURL(final CharSequence url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        boolean isURL = android.util.Patterns.WEB_URL.matcher(url).matches();
        if (!isURL) {
            String urlString = url + "";
            if (URLUtil.isNetworkUrl(urlString)) {
                try {
                    new URL(urlString);
                    isURL = true;
                } catch (Exception e) {
                    // not a valid URL
                }
            }
        }
        return isURL;
    }

    // custom string splitter: index of the (n + 1)-th occurrence of k in word, or -1
    public static int splitter(String word, String k, int n) {
        // Example: word "a-b-c", k "-", n 1: the first search finds 1 and n drops to 0, the next
        // finds 3 and the loop stops, returning 3; too few occurrences give -1.
        int c = -1;
        // The search runs before the n check, so n 0 returns the first occurrence; each search
        // starts one past the previous hit.
        for (; (c = word.indexOf(k, c + 1)) != -1 && n > 0; n--) ;
        return c;
    }

    //filtering video name, to remove special characters
    public static String filterName(String name) {
        if (name == null) return null;
        // Each of ! . / : * ? | < > becomes an underscore, so "my.video?.mp4" turns into
        // "my_video__mp4".
        name = name.replaceAll("[!./:*?|<>]", "_");
        return name;
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means no string resource, so the plain label is used instead of a
        // localized lookup.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    // this is used to notify user if video download fails.
    public static void createDownloadFailedNotification(Context context, String FileName) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        //if OS is Android Oreo or above then register a notification channel
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created only when missing, so repeated failures reuse it; on Oreo and
            // later its low importance, not the builder's priority, governs how the notice
            // appears.
            if (manager.getNotificationChannel(Utilities.DOWNLOAD_FAILED_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(DOWNLOAD_FAILED_CHANNEL_ID, "Download Failed", NotificationManager.IMPORTANCE_LOW);
                manager.createNotificationChannel(notificationChannel);
            }
        }
        Intent showProgressIntent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, showProgressIntent, 0);
        // The fixed id 56 makes each new failure notice replace the previous one instead of
        // stacking.
        manager.notify(56, new NotificationCompat.Builder(context, Utilities.DOWNLOAD_FAILED_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_round_download_24)
                .setContentTitle("Download Failed")
                .setContentText(FileName)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .build());
    }

    public static void updateNotification(DownloadingVideoModelClass currentlyDownloadingFileObject, Context context) {
        // a DailyMotion download starts before the service has built its notification
        if (ForegroundService.NOTIFICATION_BUILDER == null) return;
        // Only the builder is checked above, so notificationViews and manager must already be set
        // whenever it is.
        ForegroundService.notificationViews.setTextViewText(R.id.notification_title, "Downloading");
        ForegroundService.notificationViews.setTextViewText(R.id.notification_file_name, currentlyDownloadingFileObject.getFileName());
        // setting percentage
        ForegroundService.notificationViews.setTextViewText(R.id.notification_percentage, currentlyDownloadingFileObject.getProgress() + "%");
        // setting progress
        ForegroundService.notificationViews.setProgressBar(R.id.notification_progress_bar, 100, currentlyDownloadingFileObject.getProgress(), false);

        // check if downloadedBytes is equal to -100, then change text message to "Progress"
        if (currentlyDownloadingFileObject.getDownloadedBytes() == -100.0) {
            ForegroundService.notificationViews.setTextViewText(R.id.notification_file_downloaded, "Progress");
        } else {
            ForegroundService.notificationViews.setTextViewText(R.id.notification_file_downloaded, currentlyDownloadingFileObject.getDownloadDataInfo());
        }
        // now update notification
        ForegroundService.manager.notify(ForegroundService.DOWNLOAD_NOTIFICATION_ID, ForegroundService.NOTIFICATION_BUILDER.build());

        // broadcast an "update" so listeners can refresh
        Intent sendUpdate = new Intent();
        // The intent names no component, so it reaches receivers registered for the "update"
        // action, after the notification has been reposted.
        sendUpdate.setAction("update");
        context.sendBroadcast(sendUpdate);

        Log.d("mylog", "updateNotification: called");
    }

}
