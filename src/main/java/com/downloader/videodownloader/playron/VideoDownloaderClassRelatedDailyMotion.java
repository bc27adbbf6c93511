/*
 * Downloads one streamed video by reading a playlist of segment addresses and appending the
 * segments, in playlist order, to a single .mp4 file, then starts the next queued download. The
 * constructor puts its item into the shared VideoDownloaderClass.DOWNLOADING_FILE slot.
 * doInBackground fetches the playlist, queues one task per segment on a single-thread executor and
 * waits for it to drain. Each segment task reads the whole response into a reusable buffer, writes
 * it to the shared output stream and publishes a count that onProgressUpdate turns into a
 * percentage. After success or abort, moveToNextFile advances Utilities.downloadFilesList and
 * starts the matching downloader or stops ForegroundService.
 */
package com.downloader.videodownloader.playron;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StrictMode;

import androidx.core.app.NotificationCompat;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.ClassesDailymotionRelated.DailyMotionUrlBuilder;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VideoDownloaderClassRelatedDailyMotion
        extends DailyMotionUrlBuilder<Object, Integer, Object> {

    final String downloadUrl;
    final File targetFile;
    final Context mctx;
    /**
     * Pool of spare buffers: a segment task takes one if available and returns it after writing,
     * so later segments reuse an array that has already been enlarged.
     */
    final  Queue<byte[]> linkedQueue = new ConcurrentLinkedQueue<>();
    ExecutorService service;
    FileOutputStream stream;
    /**
     * segmentCount is the playlist's segment total; downloadProgress starts at 1 and is the count
     * published after each finished segment.
     */
    int segmentCount,downloadProgress = 1,downloadedSegments;

    public VideoDownloaderClassRelatedDailyMotion(Context context, DownloadingVideoModelClass videoModelClass, File targetdirectory) {
        // Replaces the process-wide VM policy with one that enables no checks.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        this.downloadUrl = videoModelClass.getUrl();
        this.mctx = context;
        this.targetFile = targetFileGetter(targetdirectory, videoModelClass.getFileName());
        // Static shared slot read by every callback below and by moveToNextFile.
        VideoDownloaderClass.DOWNLOADING_FILE = videoModelClass;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        VideoDownloaderClass.DOWNLOADING_FILE.setDownloadingStatus("Downloading");
    }

    @Override
    protected void onAbort() {
        super.onAbort();
        // Null check because moveToNextFile clears the slot once the list runs out.
        if (VideoDownloaderClass.DOWNLOADING_FILE != null) {
            VideoDownloaderClass.DOWNLOADING_FILE.setDownloadingStatus("Completed");
        }
        // An abort, whether from a failed segment or from a download that is no longer allowed,
        // still moves on to the next queued item.
        moveToNextFile();
    }

    @Override
    protected void onPostExecute(Object result) {
        // Drops the pooled buffers once the run is over.
        linkedQueue.clear();
        super.onPostExecute(result);
        if (VideoDownloaderClass.DOWNLOADING_FILE != null) {
            // doInBackground returns either the string "success" or the caught exception; only
            // "success" gives the completion notification, and anything else gives the failure
            // notification.
            if (result.equals("success"))
                downloadSuccessNoti();
            else Utilities.createDownloadFailedNotification(mctx, VideoDownloaderClass.DOWNLOADING_FILE.getFileName());
            VideoDownloaderClass.DOWNLOADING_FILE.setDownloadingStatus("Completed");
        }
        moveToNextFile();
    }

    @Override
    protected Object doInBackground(Object... objects) {
        // A new executor per run; its single thread fetches and writes the segments strictly in
        // playlist order.
        service = Executors.newSingleThreadExecutor();
        try {
            // Queues every segment and shuts the executor down, so the wait below ends when the
            // last task does. abort(true) interrupts this thread, which makes the wait throw
            // InterruptedException into the Exception branch.
            prepareVideo();
            //we need this loop to check either the playlist is downloading or not
            while (!service.awaitTermination(500, TimeUnit.MILLISECONDS)) {
            }
            // Checked after the wait. An aborted run still returns "success", but finishDownload
            // routes it to onAbort, and the partial file is deleted below.
            boolean isTotaldownloaded = !this.isAborted();
            if (this.stream != null) {

                try {
                    this.stream.close();
                    this.stream = null;
                    if (!isTotaldownloaded) {
                        targetFile.delete();
                    }
                } catch (IOException exception) {
                    exception.printStackTrace();
                }

            }
            return "success";
        } catch (Exception exception) {
            // On failure the partial file is removed, queued segment tasks are cancelled, and the
            // exception object itself becomes the result.
            try {
                targetFile.delete();
                service.shutdownNow();
                exception.printStackTrace();
            } finally {
                if (this.stream != null) {

                    try {
                        this.stream.close();
                        this.stream = null;
                        targetFile.delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
            return exception;
        } catch (Throwable throwable) {
            // Only non-Exception throwables get here, and call() posts no result for them, so the
            // queue is advanced before rethrowing.
            moveToNextFile();
            service.shutdown();
            throw throwable;
        }
    }

    private void prepareVideo() throws IOException, InterruptedException {
        // Removes any file left by an earlier attempt before a fresh stream is opened.
        targetFile.delete();
        this.stream = new FileOutputStream(targetFile);
        // The playlist is read before any segment task is queued, so segmentCount is set before
        // the first progress update arrives.
        ArrayList<String> files = initiateDownload(this.downloadUrl);
        segmentCount = files.size();
        for (final String file : files) {
            service.execute(() -> {
                try {
                    // Each entry is resolved against the playlist address. A relative name such as
                    // "seg1.ts" is fetched from the playlist's own directory, and absolute
                    // addresses stay unchanged.
                    download(0, new URI(downloadUrl).resolve(file).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                    // A failed segment cancels the whole download rather than leaving a gap in the
                    // file.
                    abort(true);
                }
            });
        }
        // Lets the queued tasks finish but accepts no new ones, which is what allows
        // awaitTermination in doInBackground to return.
        service.shutdown();

    }

    private static ArrayList<String> initiateDownload(String uri) throws IOException, InterruptedException {
        String line;
        final ArrayList<String> allfiles = new ArrayList<>();

        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(uri).openStream(), StandardCharsets.UTF_8))) {
            while ((line = reader.readLine()) != null) {
                // Checking the interrupt flag on each line lets an abort stop a long playlist
                // read.
                if (Thread.interrupted()) {
                    throw new InterruptedException();
                } else {
                    // Lines starting with "#" are M3U tags and blank lines are skipped; every
                    // other line is taken as a segment address, in file order.
                    if (!line.startsWith("#") && line.length() > 0) {
                        allfiles.add(line);
                    }
                }
            }
        }

        return allfiles;
    }

    private void moveToNextFile() {
        if (VideoDownloaderClass.DOWNLOADING_FILE != null) {
            VideoDownloaderClass.DOWNLOADING_FILE.setDownloadingStatus("Completed");
            // Writes the finished item back into the list at its index, when that index is still
            // in range.
            if (Utilities.downloadFilesList.size() > VideoDownloaderClass.downloadFileIndex) {
                Utilities.downloadFilesList.set(VideoDownloaderClass.downloadFileIndex, VideoDownloaderClass.DOWNLOADING_FILE);
            }
        }
        // Advances first, then picks the downloader according to whether the next item's URL
        // contains "dailymotion".
        VideoDownloaderClass.downloadFileIndex = VideoDownloaderClass.downloadFileIndex + 1;
        if (Utilities.downloadFilesList.size() > VideoDownloaderClass.downloadFileIndex) {
            if (Utilities.downloadFilesList.get(VideoDownloaderClass.downloadFileIndex).getUrl().contains("dailymotion")) {
                // Target directory is a folder named after the app, under the external storage
                // root.
                String targetpath = Environment.getExternalStorageDirectory().toString() + "/" + Utilities.getAppName(mctx);
                new VideoDownloaderClassRelatedDailyMotion(mctx, Utilities.downloadFilesList.get(VideoDownloaderClass.downloadFileIndex), new File(targetpath)).execute();
            } else {
                new VideoDownloaderClass(mctx).execute();
            }
        } else {
            // Once the list is exhausted, the shared state is reset and the foreground service is
            // stopped.
            Utilities.downloadFilesList.clear();
            VideoDownloaderClass.DOWNLOADING_FILE = null;
            mctx.stopService(new Intent(mctx, ForegroundService.class));
        }
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);

        // Runs on the main thread. A cleared slot or a download that is no longer allowed cancels
        // the task, which also interrupts the background wait.
        if(VideoDownloaderClass.DOWNLOADING_FILE == null || !VideoDownloaderClass.DOWNLOADING_FILE.isDownloadingAllowed())
        {
            abort(true);
        }
        // Widened to long before multiplying, so that a large count does not overflow. For
        // example, 3 finished segments of 12 gives 300 / 12 = 25 percent.
        final int progress = (int) (((long) values[0] * 100) / segmentCount);
        if (VideoDownloaderClass.DOWNLOADING_FILE != null) {
            VideoDownloaderClass.DOWNLOADING_FILE.setProgress(progress);
            VideoDownloaderClass.DOWNLOADING_FILE.setDownloadedBytes(-100);
            Utilities.updateNotification(VideoDownloaderClass.DOWNLOADING_FILE, mctx);
        }
    }

    private int download(final int location, String url) {
        InputStream stream = null;
        try {
            stream = new URL(url).openStream();
            // Reuses a buffer returned by an earlier segment if one is waiting.
            byte[] bytes = linkedQueue.poll();
            if (bytes == null) {
                bytes = new byte[1024000];//initial buffer, enlarged whenever it fills up
            }
            int read = 0;

            while (true) {
                // Fills the buffer from the current offset; read returns -1 only at the end of the
                // response.
                int i = stream.read(bytes, read, bytes.length - read);
                if (i >= 0) {
                    read += i;
                    int remain = bytes.length - read;
                    // A full buffer grows by half and keeps the bytes already read, so 1,024,000
                    // bytes becomes 1,536,000 and then 2,304,000.
                    if (remain == 0) {
                        byte[] tmpBytes = new byte[bytes.length * 3 / 2];
                        System.arraycopy(bytes, 0, tmpBytes, 0, read);
                        bytes = tmpBytes;
                    }
                } else {
                    // The whole segment is in memory before it is written, so it lands in the file
                    // as one contiguous block.
                    downloadedSegments++;
                    writeToStream(location, bytes, read);
                    // Post-increment publishes 1 for the first finished segment, 2 for the second,
                    // and so on.
                    publishProgress(downloadProgress++);

                    break;
                }
            }
        } catch (Exception e) {
            // Wrapped so that the catch around this call in prepareVideo sees it and aborts the
            // download.
            throw new RuntimeException(e);
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (IOException e2) {
                e2.printStackTrace();
            }
        }
        return 0;
    }

    private void writeToStream(final int location, byte[] bytes, final  int length) {
        // Writes are serialised on the shared output stream object.
        synchronized (this.stream) {
            try {
                this.stream.write(bytes, 0, length);
            } catch (IOException exception) {
                throw new RuntimeException(exception);
            }
        }
        // The buffer goes back to the pool only after the write, since the same array may be
        // handed to the next segment.
        this.linkedQueue.add(bytes);
    }

    private void downloadSuccessNoti() {
        NotificationManager notificationManager = (NotificationManager) mctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel is created once, on Android 8.0 and later, where notifications need one.
            if (notificationManager.getNotificationChannel(Utilities.DOWNLOAD_COMPLETE_CHANNEL_ID) == null) {
                NotificationChannel channel = new NotificationChannel(Utilities.DOWNLOAD_COMPLETE_CHANNEL_ID, "Download Completed", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(channel);
            }
        }
        Intent intent = new Intent(mctx, DownloadedVideosActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(mctx, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(mctx, Utilities.DOWNLOAD_COMPLETE_CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_round_download_24)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(pendingIntent)
                .setContentTitle("Download Completed")
                .setContentText("Video : " + VideoDownloaderClass.DOWNLOADING_FILE.getFileName());
        // Fixed id, so each new success notification replaces the previous one.
        notificationManager.notify(56, builder.build());
    }

    private static File targetFileGetter(File dir, String fileName) {
        String filteredName = nameFilter(fileName);
        dir.mkdirs();
        // The extension test uses the unfiltered name; the filter never alters ".mp4", so "a/b:c"
        // becomes "a_b_c.mp4".
        if (!fileName.endsWith(".mp4")) {
            String newname = filteredName + ".mp4";
            return new File(dir, newname);
        } else {
            return new File(dir, filteredName);
        }

    }

    private static String nameFilter(String filename) {
        // Replaces each of / \ : * ? | < > with "_".
        return filename.replaceAll("[/\\\\:*?|<>]", "_");
    }

}
