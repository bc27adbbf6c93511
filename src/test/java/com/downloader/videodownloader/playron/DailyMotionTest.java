/*
 * Drives the Dailymotion screen end to end under Robolectric. Each test resets shared state
 * through Host, writes random-byte videos into the sites' media folder with serve, types a link
 * and waits for the quality bottom sheet. The helpers are called in order: qualitySheet opens the
 * sheet, named taps a quality and types a name, pick also taps download, and downloaded waits for
 * the static Utilities.downloadFilesList to empty before reading the saved file. Assertions then
 * check bytes, notification 56, toasts or the server's request log.
 */
package com.downloader.videodownloader.playron;

import static com.downloader.videodownloader.playron.Host.enterLink;
import static com.downloader.videodownloader.playron.Host.launch;
import static com.downloader.videodownloader.playron.Host.row;
import static com.downloader.videodownloader.playron.Host.notification;
import static com.downloader.videodownloader.playron.Host.serve;
import static com.downloader.videodownloader.playron.Host.text;
import static com.downloader.videodownloader.playron.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.os.Environment;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;

import host.SitesServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DailyMotionTest {

    @Before
    public void setUp() throws Exception {
        // Clears the static queue, counters and notification builder and starts a new SitesServer,
        // so no test sees another test's queue or served files.
        Host.freshProcess();
    }

    /** Enters the link and waits for the quality sheet; answers its list. */
    private static RecyclerView qualitySheet(DailyMotionActivity screen, String link) throws InterruptedException {
        enterLink(screen, link);
        // The sheet appears only after the page fetch returns, so the main looper is idled in a
        // loop until a fragment tagged "ActionBottomDialog" exists, failing after 30 seconds.
        until(() -> screen.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog") != null);
        DialogFragment sheet = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog");
        RecyclerView list = sheet.requireView().findViewById(R.id.recycler_view);
        // Waiting for the last position gives the list time to bind its rows before callers read
        // them; an empty list would wait on position -1 and time out.
        row(list, list.getAdapter().getItemCount() - 1);
        return list;
    }

    private static List<String> qualities(RecyclerView list) throws InterruptedException {
        List<String> shown = new ArrayList<>();
        // Labels are read in adapter order, and row waits for each position, so the result follows
        // the adapter's order.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(text(row(list, i), R.id.quality_value));
        }
        return shown;
    }

    /** Picks a quality and types the name; answers the name dialog. */
    private static Dialog named(RecyclerView sheet, int position, String name) throws InterruptedException {
        // The click goes on the quality_value view rather than the row; idling afterwards lets the
        // name dialog open so getLatestDialog returns it.
        row(sheet, position).findViewById(R.id.quality_value).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.et_video_name)).setText(name);
        return dialog;
    }

    /** Picks a quality, types the name and taps download; answers the name dialog. */
    private static Dialog pick(DailyMotionActivity screen, RecyclerView sheet, int position, String name) throws InterruptedException {
        Dialog dialog = named(sheet, position, name);
        // tapDownload grants storage only if it was missing and the dialog closed, so this helper
        // works for first and later downloads alike.
        Host.tapDownload(screen, dialog);
        return dialog;
    }

    /** The download runs out before the host has started the service the app asked for; answers the saved file's bytes. */
    private static byte[] downloaded(String name) throws Exception {
        // The test never calls startRequestedService here, so the service intent is only
        // inspected; the file is read from "Video Downloader" at the storage root, not
        // Host.saved's Movies folder.
        until(Utilities.downloadFilesList::isEmpty);
        assertEquals("Dailymotion", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getStringExtra("downloading"));
        return Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Video Downloader/" + name + ".mp4").toPath());
    }

    @Test
    public void chosenQualityDownloadsThroughHlsIntoTheAppFolder() throws Exception {
        // Nine PIECE lengths plus 1234 bytes; the byte comparison below checks that the whole file
        // arrives intact.
        byte[] many = serve("dm7x-720.mp4", 9 * SitesServer.PIECE + 1234);
        byte[] one = serve("dm7x-480.mp4", 5000);
        // Served, yet the expected sheet below lists only 144p, 480p and 720p, so a file in the
        // media folder does not by itself add a row.
        serve("dm7x-1080.mp4", 100);
        serve("dm7x-144.mp4", 100);
        DailyMotionActivity screen = launch(DailyMotionActivity.class);
        RecyclerView sheet = qualitySheet(screen, "https://www.dailymotion.com/video/dm7x");
        // Positions used below follow this order: 0 is 144p, 1 is 480p, 2 is 720p.
        assertEquals(Arrays.asList("144p", "480p", "720p"), qualities(sheet));

        // An empty name keeps the dialog open with an error on the name field and queues nothing.
        Dialog named = pick(screen, sheet, 2, "");
        assertEquals("Please Enter Video Name", ((EditText) named.findViewById(R.id.et_video_name)).getError().toString());
        named.dismiss();
        // Each attempt enters the link again, since a pick leaves no sheet open; a refused storage
        // prompt leaves the queue empty, which tapDownloadAndRefuse asserts.
        Host.tapDownloadAndRefuse(screen, named(qualitySheet(screen, "https://www.dailymotion.com/video/dm7x"), 2, "many"));

        // The third 720p attempt is granted storage and runs to the end.
        pick(screen, qualitySheet(screen, "https://www.dailymotion.com/video/dm7x"), 2, "many");
        assertArrayEquals(many, downloaded("many"));
        assertEquals("Download Completed", notification(56).extras.getString(Notification.EXTRA_TITLE));

        // Position 1 is 480p; a second download on the same screen must also arrive byte for byte.
        pick(screen, qualitySheet(screen, "https://www.dailymotion.com/video/dm7x"), 1, "one");
        assertArrayEquals(one, downloaded("one"));
    }

    @Test
    public void theQualitySheetOutlivesARotation() throws Exception {
        serve("dm8x-240.mp4", 100);
        // Built through a controller rather than launch so recreate can stand in for a rotation.
        ActivityController<DailyMotionActivity> controller = Robolectric.buildActivity(DailyMotionActivity.class).setup();
        qualitySheet(controller.get(), "https://www.dailymotion.com/video/dm8x");
        // recreate builds a new activity instance; the fragment manager restores the sheet onto
        // it, so it can be found there.
        DailyMotionActivity rotated = controller.recreate().get();
        ((DialogFragment) rotated.getSupportFragmentManager().findFragmentByTag("ActionBottomDialog")).dismiss();
        // Idling after the dismiss lets it finish before the link is entered again; the new sheet
        // must list only the served 240p.
        Host.idle();
        assertEquals(Arrays.asList("240p"), qualities(qualitySheet(rotated, "https://www.dailymotion.com/video/dm8x")));
    }

    @Test
    public void aSegmentThatFailsEndsTheDownloadWithoutAFileOrACompletedNotice() throws Exception {
        // Forty PIECE lengths, so the download is still running when the test cuts the file short.
        serve("dm9x-480.mp4", 40 * SitesServer.PIECE);
        DailyMotionActivity screen = launch(DailyMotionActivity.class);
        pick(screen, qualitySheet(screen, "https://www.dailymotion.com/video/dm9x"), 0, "cut");
        // the video is cut short on the server as soon as its first segment is asked for
        long end = System.currentTimeMillis() + 30_000;
        // Spins on the server's request log without idling the main looper until the first segment
        // request is logged, failing after 30 seconds.
        while (!Host.sites.requests.contains("www.dailymotion.com /cdn/dm9x-480/seg-0.ts")) {
            assertTrue(System.currentTimeMillis() < end);
        }
        serve("dm9x-480.mp4", 1);
        // Starting the service here lets the queue run to its end; afterwards no cut.mp4 may exist
        // and notification 56 must be absent.
        Host.startRequestedService();
        until(Utilities.downloadFilesList::isEmpty);
        assertFalse(new File(Environment.getExternalStorageDirectory(), "Video Downloader/cut.mp4").exists());
        assertNull(notification(56));
    }

    @Test
    public void aDailyMotionVideoQueuedBehindAnotherSiteDownloadsWhenItsTurnComes() throws Exception {
        byte[] video = serve("dm6x-480.mp4", 5000);
        serve("queued6.mp4", 3000);
        // The Instagram download is queued first and not started, so the Dailymotion pick lands
        // behind it in Utilities.downloadFilesList.
        InstagramActivity instagram = launch(InstagramActivity.class);
        enterLink(instagram, "https://www.instagram.com/p/queued6/");
        Host.acceptNameDialog(instagram);
        DailyMotionActivity screen = launch(DailyMotionActivity.class);
        pick(screen, qualitySheet(screen, "https://www.dailymotion.com/video/dm6x"), 0, "behind");
        // One service start runs the queue until it is empty, which includes the Dailymotion entry
        // queued second.
        Host.runQueue();
        assertArrayEquals(video, Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "Video Downloader/behind.mp4").toPath()));
    }

    @Test
    public void dailyMotionErrors() throws Exception {
        // The failing-ad launch leaves the interaction counter at its limit.
        DailyMotionActivity screen = Host.launchWithAdThatFailsToShow(DailyMotionActivity.class);
        // A non-Dailymotion host is rejected at once with a toast, so no waiting is needed.
        enterLink(screen, "https://example.com/video/x1");
        assertEquals("Invalid URL", ShadowToast.getTextOfLatestToast());
        enterLink(screen, "https://www.dailymotion.com/video/unknown1");
        // An id with no served file fails only after the fetch, so the test polls for the toast.
        until(() -> "Opps something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }
}
