/*
 * Tests the queue screen and the downloaded-videos screen. Queue entries come from entering
 * Instagram links and accepting the name dialog, which fills the static
 * Utilities.downloadFilesList without starting the service. DownloadinActivity lists that queue,
 * rebinds on an "update" broadcast, and removes entries through a confirm dialog, stopping
 * ForegroundService when the last one goes. Host.runQueue starts the service and waits until the
 * queue is empty. DownloadedVideosActivity lists files under Movies/Video Downloader, takes
 * durations from the shadowed MediaMetadataRetriever, and plays, shares and deletes them.
 */
package com.downloader.videodownloader.playron;

import static com.downloader.videodownloader.playron.Host.acceptNameDialog;
import static com.downloader.videodownloader.playron.Host.enterLink;
import static com.downloader.videodownloader.playron.Host.launch;
import static com.downloader.videodownloader.playron.Host.row;
import static com.downloader.videodownloader.playron.Host.serve;
import static com.downloader.videodownloader.playron.Host.text;
import static com.downloader.videodownloader.playron.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreensTest {

    @Before
    public void setUp() throws Exception {
        // Resets the static queue and starts fresh sites and a fresh media provider before each
        // test.
        Host.freshProcess();
    }

    @Test
    public void downloadingScreenListsTheQueueRefreshesOnUpdateAndRemovesItems() throws Exception {
        serve("queued1.mp4", 100);
        serve("queued2.mp4", 100);
        InstagramActivity instagram = launch(InstagramActivity.class);
        // Each link opens its own name dialog, and entries queue in this loop's order, so rows 0
        // and 1 follow it.
        for (String id : new String[]{"queued1", "queued2"}) {
            enterLink(instagram, "https://www.instagram.com/p/" + id + "/");
            acceptNameDialog(instagram);
        }
        // Launched with the failing ad, which leaves the interaction counter at its limit.
        DownloadinActivity screen = Host.launchWithAdThatFailsToShow(DownloadinActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view_downloaded_files);
        assertEquals("queued1.mp4", text(row(list, 0), R.id.name));
        assertEquals("queued2.mp4", text(row(list, 1), R.id.name));
        // Before any progress is reported, the first row's bar is indeterminate.
        assertTrue(((ProgressBar) row(list, 0).findViewById(R.id.progress_bar)).isIndeterminate());

        // Edits the queued model directly, then broadcasts "update" so the screen rebinds from the
        // shared list.
        DownloadingVideoModelClass first = Utilities.downloadFilesList.get(0);
        first.setDownloadingStatus("Downloading");
        first.setTotalBytes(2 * 1024 * 1024);
        first.setDownloadedBytes(1024 * 1024);
        first.setProgress(50);
        screen.sendBroadcast(new Intent("update"));
        Host.idle();
        // With 1 MiB of 2 MiB done, the row must read "1.00Mb /2.00Mb", the percentage "50%", and
        // the bar must be at 50.
        assertEquals("1.00Mb /2.00Mb", text(row(list, 0), R.id.downloaded));
        assertEquals("50%", text(row(list, 0), R.id.percentage));
        assertEquals(50, ((ProgressBar) row(list, 0).findViewById(R.id.progress_bar)).getProgress());

        // The second row is removed first; its confirm dialog carries the heading "Remove".
        row(list, 1).findViewById(R.id.more_options).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        assertEquals("Remove", text(remove.getWindow().getDecorView(), R.id.tv_heading));
        remove.findViewById(R.id.tv_confirm).performClick();
        Host.idle();
        // The shared list and the adapter must both shrink to one entry.
        assertEquals(1, Utilities.downloadFilesList.size());
        assertEquals(1, list.getAdapter().getItemCount());

        // Removing the last entry empties the queue, shows emtpy_layout and stops
        // ForegroundService, which Robolectric records as the next stopped service.
        row(list, 0).findViewById(R.id.more_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        assertTrue(Utilities.downloadFilesList.isEmpty());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emtpy_layout).getVisibility());
        assertEquals(ForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void removingADownloadThatEndedWhileTheDialogWasOpenLeavesAnEmptyQueue() throws Exception {
        serve("queued3.mp4", 100);
        InstagramActivity instagram = launch(InstagramActivity.class);
        enterLink(instagram, "https://www.instagram.com/p/queued3/");
        acceptNameDialog(instagram);
        DownloadinActivity screen = launch(DownloadinActivity.class);
        // The remove dialog is opened before the queue runs, so its entry is already gone when
        // confirm is tapped.
        row(screen.findViewById(R.id.recycler_view_downloaded_files), 0).findViewById(R.id.more_options).performClick();
        Dialog remove = ShadowDialog.getLatestDialog();
        Host.runQueue();
        remove.findViewById(R.id.tv_confirm).performClick();
        // Confirming after that must still close the dialog and show the empty layout.
        assertFalse(remove.isShowing());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emtpy_layout).getVisibility());
    }

    @Test
    public void theScreenStaysOpenWhileTheLastQueuedDownloadEnds() throws Exception {
        // Different sizes make a swap of the two files show up in the byte checks.
        byte[] first = serve("queued4.mp4", 1_234_567);
        byte[] last = serve("queued5.mp4", 77_777);
        InstagramActivity instagram = launch(InstagramActivity.class);
        for (String id : new String[]{"queued4", "queued5"}) {
            enterLink(instagram, "https://www.instagram.com/p/" + id + "/");
            acceptNameDialog(instagram);
        }
        RecyclerView list = launch(DownloadinActivity.class).findViewById(R.id.recycler_view_downloaded_files);
        Host.runQueue(); // frames run on the main looper while the queue runs out
        Host.idle();
        // The list has no child views left, with the screen still open after the queue emptied.
        assertEquals(0, list.getChildCount());
        // Queued downloads land under Movies/Video Downloader, the folder Host.saved points at.
        assertArrayEquals(first, Files.readAllBytes(Host.saved("queued4.mp4").toPath()));
        assertArrayEquals(last, Files.readAllBytes(Host.saved("queued5.mp4").toPath()));
        assertEquals(ForegroundService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void downloadedVideosListsPlaysSharesAndDeletes() throws Exception {
        // Placed in the folder the downloaded-videos screen lists; parent folders are created
        // first.
        File video = new File(Environment.getExternalStorageDirectory(), "Movies/Video Downloader/clip.mp4");
        video.getParentFile().mkdirs();
        Files.write(video.toPath(), new byte[]{1, 2, 3});
        // Registers a 65000 ms duration for this file's URI, which the row must show as "01:05".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");

        DownloadedVideosActivity screen = Host.launchWithAdThatFailsToShow(DownloadedVideosActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_view_downloaded_files);
        assertEquals("clip.mp4", text(row(list, 0), R.id.videoName));
        assertEquals("01:05", text(row(list, 0), R.id.duration));

        // Tapping a row starts ACTION_VIEW of type video/mp4 whose data is the plain file path.
        row(list, 0).findViewById(R.id.linearLayout_main).performClick();
        Intent play = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video.getAbsolutePath(), play.getData().toString());

        row(list, 0).findViewById(R.id.more_options).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_share).performClick();
        // The share chooser is started later, so the test polls for it.
        until(() -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent chooser = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The shared stream URI must resolve through the registered media provider to the same
        // three bytes.
        try (InputStream shared = screen.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM))) {
            assertArrayEquals(new byte[]{1, 2, 3}, shared.readAllBytes());
        }

        row(list, 0).findViewById(R.id.more_options).performClick();
        // Delete opens a second, confirming dialog; only after confirm is the file removed and the
        // list emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.ly_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_confirm).performClick();
        Host.idle();
        assertFalse(video.exists());
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.emtpy_layout).getVisibility());
    }
}
