/*
 * Downloads the entries of the shared downloadFilesList one after another, starting at index 0,
 * and reports progress through notifications. On Android Q and later it streams the bytes itself
 * into a MediaStore video entry under Movies/<app name>. On older versions it hands the URL to the
 * system DownloadManager and polls its row for progress. Both paths end in proceedToNextUrl, which
 * advances the static downloadFileIndex and, on this same thread, calls back into a download
 * method for the next entry. URLs containing "dailymotion" are the exception: they are handed to a
 * separate task. When the index passes the end, the list is cleared on the main thread and
 * onPostExecute stops ForegroundService.
 */
package com.downloader.videodownloader.playron;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.DOWNLOAD_COMPLETE_CHANNEL_ID;
import static com.downloader.videodownloader.playron.UtilityClasses.Utilities.downloadFilesList;

public class VideoDownloaderClass extends AsyncTask<String, String, String> {

    /**
     * Used for the content resolver, system services, notifications and stopping
     * ForegroundService.
     */
    private final Context mCtx;
    /**
     * Entry currently being downloaded, shared by every instance. It is set at the start of each
     * download and set to null once the queue runs out.
     */
    public static DownloadingVideoModelClass DOWNLOADING_FILE;
    /**
     * Position of DOWNLOADING_FILE in downloadFilesList. proceedToNextUrl adds one to it to pick
     * the next entry.
     */
    public static int downloadFileIndex;

    public VideoDownloaderClass(Context context) {
        mCtx = context;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            downloadFileSDK29(downloadFilesList.get(0));
        } else {
            downloadFileLowerVersions(downloadFilesList.get(0));
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (downloadFilesList.size() == 0) {
            mCtx.stopService(new Intent(mCtx, ForegroundService.class));
        }
    }


    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void downloadFileSDK29(DownloadingVideoModelClass downloadingFile) {

        InputStream downloadingFileInputStream;
        OutputStream downloadingFileOutputStream;
        long downloadingFileTotalSize;

        DOWNLOADING_FILE = downloadingFile;
        // Recorded so proceedToNextUrl knows where in the list to continue.
        downloadFileIndex = downloadFilesList.indexOf(DOWNLOADING_FILE);
        DOWNLOADING_FILE.setDownloadingStatus("Downloading");
        downloadFilesList.set(downloadFileIndex, DOWNLOADING_FILE);

        try {
            URL url = new URL(DOWNLOADING_FILE.getUrl());

            URLConnection connection = url.openConnection();
            connection.connect();

            // getContentLength returns -1 when the server sends no length. The progress formula
            // below then reports 0.
            downloadingFileTotalSize = connection.getContentLength();
            DOWNLOADING_FILE.setTotalBytes(downloadingFileTotalSize);
            downloadFilesList.set(downloadFileIndex, DOWNLOADING_FILE);

            // download the file
            downloadingFileInputStream = new BufferedInputStream(url.openStream(), 8192);

            ContentValues values = new ContentValues();

            values.put(MediaStore.MediaColumns.DISPLAY_NAME, DOWNLOADING_FILE.getFileName());
            values.put(MediaStore.MediaColumns.TITLE, DOWNLOADING_FILE.getFileName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                values.put(MediaStore.Video.Media.BUCKET_DISPLAY_NAME, DOWNLOADING_FILE.getFileName());
                // RELATIVE_PATH places the file in shared storage under Movies followed by the app
                // name.
                values.put(MediaStore.Video.Media.RELATIVE_PATH, "Movies/" + Utilities.getAppName(mCtx));
            }

            Uri uri = mCtx.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

            downloadingFileOutputStream = mCtx.getContentResolver().openOutputStream(uri);

            byte[] buffer = new byte[1024];
            int len1 = 0;
            long total = 0;
            int progress = 0;
            while ((len1 = downloadingFileInputStream.read(buffer)) != -1) {
                total += len1;
                // Percentage of the reported length. Example: 3,000,000 of 12,000,000 bytes gives
                // 300,000,000 / 12,000,000 = 25.
                progress = downloadingFileTotalSize > 0 ? (int) (total * 100 / downloadingFileTotalSize) : 0;
                DOWNLOADING_FILE.setDownloadedBytes((int) total);
                DOWNLOADING_FILE.setProgress(progress);
                downloadFilesList.set(downloadFileIndex, DOWNLOADING_FILE);
                Utilities.updateNotification(DOWNLOADING_FILE, mCtx);
                downloadingFileOutputStream.write(buffer, 0, len1);
            }
            downloadingFileOutputStream.flush();
            downloadingFileOutputStream.close();
            downloadingFileInputStream.close();
            // The completion notice is posted before proceedToNextUrl moves the index, because its
            // "downloaded n/m" text reads downloadFileIndex.
            generatecompletednoti();
            proceedToNextUrl();

        } catch (Exception e) {
            // On any failure a failed-download notice is shown and the queue still advances, so
            // the entries after this one are still tried.
            if (DOWNLOADING_FILE != null) {
                Utilities.createDownloadFailedNotification(mCtx, DOWNLOADING_FILE.getFileName());
            }
            proceedToNextUrl();
        }
    }


    /**
     * Enqueues the URL with DownloadManager, then keeps this thread in a loop that reads the
     * download's row for byte counts and status. The loop runs until isDownloadingAllowed becomes
     * false, which the loop itself sets on success or failure.
     */
    private void downloadFileLowerVersions(DownloadingVideoModelClass downloadingFile) {

        try {
            DOWNLOADING_FILE = downloadingFile;
            downloadFileIndex = downloadFilesList.indexOf(DOWNLOADING_FILE);
            DOWNLOADING_FILE.setDownloadingStatus("Downloading");
            downloadFilesList.set(downloadFileIndex, DOWNLOADING_FILE);


            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(DOWNLOADING_FILE.getUrl()));
            request.allowScanningByMediaScanner();
            // The system's own notification is hidden. Progress is shown through
            // Utilities.updateNotification instead.
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);
            request.setDestinationInExternalFilesDir(mCtx, Environment.DIRECTORY_MOVIES, downloadingFile.getFileName());
            request.setDestinationInExternalPublicDir(Utilities.getAppName(mCtx) + "/", downloadingFile.getFileName());

            DownloadManager manager = (DownloadManager) mCtx.getSystemService(Context.DOWNLOAD_SERVICE);

            long downloadID = manager.enqueue(request);

            // From here we keep getting progress
            // loop will continue while downloading is allowed
            while (DOWNLOADING_FILE.isDownloadingAllowed()) {
                // Declaring the query object that is required
                // to get information on our downloads
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadID);
                Cursor cursor = manager.query(query);

                cursor.moveToFirst();

                // downloaded bytes so far
                int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                // total size of the file
                int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                // calculating the current progress (0 to 100)
                int progress;
                // Avoids dividing by a zero total. The long multiplier keeps bytes*100 from
                // overflowing int: 30,000,000*100 is 3,000,000,000, which is above
                // Integer.MAX_VALUE.
                if (bytes_total != 0) {
                    progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                } else {
                    progress = 0;
                }

                DOWNLOADING_FILE.setTotalBytes(bytes_total);
                DOWNLOADING_FILE.setDownloadedBytes(bytes_downloaded);
                DOWNLOADING_FILE.setProgress(progress);
                downloadFilesList.set(downloadFileIndex, DOWNLOADING_FILE);
                Utilities.updateNotification(DOWNLOADING_FILE, mCtx);
                // STATUS_SUCCESSFUL and STATUS_FAILED both end the loop and move on. Any other
                // status keeps polling.
                if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL) {
                    DOWNLOADING_FILE.setDownloadingAllowed(false);
                    generatecompletednoti();
                    proceedToNextUrl();
                } else if (cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_FAILED) {
                    DOWNLOADING_FILE.setDownloadingAllowed(false);
                    Utilities.createDownloadFailedNotification(mCtx, DOWNLOADING_FILE.getFileName());
                    proceedToNextUrl();
                }

                cursor.close();
            }
        } catch (Exception e) {
            if (DOWNLOADING_FILE != null) {
                Utilities.createDownloadFailedNotification(mCtx, DOWNLOADING_FILE.getFileName());
            }
            proceedToNextUrl();
        }
    }


    /**
     * Creates the low-importance completion channel on Android O and later if it does not exist
     * yet. The notice is posted under the fixed id 56, so each one replaces the last. With more
     * than one queued entry the text shows the 1-based position over the queue size: index 1 of 3
     * reads "downloaded 2/3". Otherwise it names the file.
     */
    private void generatecompletednoti() {

        NotificationManager notificationManager = (NotificationManager) mCtx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            if (notificationManager.getNotificationChannel(DOWNLOAD_COMPLETE_CHANNEL_ID) == null) {
                NotificationChannel notificationChannel = new NotificationChannel(DOWNLOAD_COMPLETE_CHANNEL_ID,
                        "Download Completed",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        Intent iNotify = new Intent(mCtx, DownloadedVideosActivity.class);
        PendingIntent pending = PendingIntent.getActivity(mCtx, 0, iNotify, 0);
        Notification qNotification;
        if (downloadFilesList.size() > 1) {
            qNotification = new NotificationCompat.Builder(mCtx, DOWNLOAD_COMPLETE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_round_download_24)
                    .setContentTitle("Download Completed")
                    .setContentText("downloaded " + (downloadFileIndex + 1) + "/" + downloadFilesList.size())
                    .setContentIntent(pending)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
        } else {
            qNotification = new NotificationCompat.Builder(mCtx, DOWNLOAD_COMPLETE_CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_round_download_24)
                    .setContentTitle("Download Completed")
                    .setContentText("Video " + DOWNLOADING_FILE.getFileName())
                    .setContentIntent(pending)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .build();
        }

        notificationManager.notify(56, qNotification);
    }

    /**
     * Called after both success and failure. It writes the "Completed" status back only while the
     * index still falls inside the list.
     */
    private void proceedToNextUrl() {
        if (DOWNLOADING_FILE != null) {
            DOWNLOADING_FILE.setDownloadingStatus("Completed");
            if (downloadFilesList.size() > downloadFileIndex)
                downloadFilesList.set(downloadFileIndex, DOWNLOADING_FILE);
        }

        downloadFileIndex++;
        // The next entry is chosen by position. A URL containing "dailymotion" starts a separate
        // task with execute(). Any other URL is downloaded on this thread by a nested call, so the
        // call stack grows by one level per entry.
        if (downloadFilesList.size() > downloadFileIndex) {
            if (downloadFilesList.get(downloadFileIndex).getUrl().contains("dailymotion")) {
                // That task is given a folder named after the app at the root of external storage.
                String pathToSave = Environment.getExternalStorageDirectory().toString() + "/" + Utilities.getAppName(mCtx) + "";
                File videodirectory = new File(pathToSave);
                new VideoDownloaderClassRelatedDailyMotion(mCtx, downloadFilesList.get(downloadFileIndex), videodirectory).execute();
            } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                downloadFileSDK29(downloadFilesList.get(downloadFileIndex));
            } else {
                downloadFileLowerVersions(downloadFilesList.get(downloadFileIndex));
            }
        } else {
            // the Downloading screen's adapter reads the list on the UI thread; onPostExecute comes after this
            new Handler(Looper.getMainLooper()).post(() -> {
                downloadFilesList.clear();
                if (Utilities.ADAPTER_DOWNLOADING_VIDEOS != null)
                    Utilities.ADAPTER_DOWNLOADING_VIDEOS.notifyDataSetChanged();
            });
            // Cleared right after the post. The posted clear runs later on the main thread.
            DOWNLOADING_FILE = null;
        }
    }

}
