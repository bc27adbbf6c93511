/*
 * Drives InstagramActivity end to end under Robolectric against the local sites server. Each test
 * serves a video file of a given size, enters an Instagram post link, then checks the bytes saved
 * on disk, the requests the server logged and the notifications or toasts that appeared. The
 * server's /p/<id>/ page carries an og:video link to /media/<id>.mp4 only while that file exists.
 * Deleting a file after its link was accepted but before runQueue therefore makes just that
 * download fail. Host.freshProcess runs before every test in the class.
 */
package com.downloader.videodownloader.playron;

import static com.downloader.videodownloader.playron.Host.acceptNameDialog;
import static com.downloader.videodownloader.playron.Host.download;
import static com.downloader.videodownloader.playron.Host.enterLink;
import static com.downloader.videodownloader.playron.Host.launch;
import static com.downloader.videodownloader.playron.Host.notification;
import static com.downloader.videodownloader.playron.Host.runQueue;
import static com.downloader.videodownloader.playron.Host.saved;
import static com.downloader.videodownloader.playron.Host.serve;
import static com.downloader.videodownloader.playron.Host.sites;
import static com.downloader.videodownloader.playron.Host.text;
import static com.downloader.videodownloader.playron.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import android.view.View;
import android.widget.FrameLayout;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InstagramTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    @Test
    public void instagramLinkDownloadsIntoMoviesWithProgressAndCompletedNotifications() throws Exception {
        // serve returns the bytes it made available, kept here to compare byte for byte with the
        // saved copy.
        byte[] video = serve("insta1.mp4", 300_000);
        InstagramActivity screen = launch(InstagramActivity.class);
        enterLink(screen, "https://www.instagram.com/p/insta1/");
        // The first tap is refused at the name dialog, then the same screen downloads the link.
        // The expected name insta1.mp4 is the last path part of the og:video link the page
        // carries.
        Host.tapDownloadAndRefuse(screen, Host.nameDialog());
        assertEquals("insta1.mp4", download(screen, "https://www.instagram.com/p/insta1/"));

        assertArrayEquals(video, Files.readAllBytes(saved("insta1.mp4").toPath()));
        // RemoteViews.apply inflates the progress notification's custom layout into a throwaway
        // FrameLayout so its TextViews can be read; a fully fetched 300,000 byte file must read
        // 100%.
        View progress = notification(ForegroundService.DOWNLOAD_NOTIFICATION_ID).contentView
                .apply(screen, new FrameLayout(screen));
        assertEquals("insta1.mp4", text(progress, R.id.notification_file_name));
        assertEquals("100%", text(progress, R.id.notification_percentage));
        // The outcome is read from the notification posted under id 56; on success its text is
        // "Video " followed by the file name.
        Notification done = notification(56);
        assertEquals("Download Completed", done.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Video insta1.mp4", done.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void queuedLinksAreFetchedInTurnAndAFailedOneLetsTheQueueGoOn() throws Exception {
        byte[] first = serve("insta2.mp4", 200_000);
        serve("gone.mp4", 1000);
        byte[] last = serve("insta3.mp4", 5000);
        InstagramActivity screen = launch(InstagramActivity.class);
        for (String id : new String[]{"insta2", "gone", "insta3"}) {
            enterLink(screen, "https://www.instagram.com/p/" + id + "/");
            // Each accepted dialog adds one entry to Utilities.downloadFilesList, hence the count
            // of 3 checked before runQueue.
            acceptNameDialog(screen).dismiss();
        }
        assertEquals(3, Utilities.downloadFilesList.size());
        new File(sites.media, "gone.mp4").delete(); // the video went away before its turn came
        // gone's page was read while its file existed, so its link resolved; when its turn comes,
        // /media/gone.mp4 answers 404.
        runQueue();

        assertArrayEquals(first, Files.readAllBytes(saved("insta2.mp4").toPath()));
        assertFalse(saved("gone.mp4").exists());
        assertArrayEquals(last, Files.readAllBytes(saved("insta3.mp4").toPath()));
        // Each request is logged as "host path". Joining them lets indexOf compare where each
        // /media file was first asked for, which shows the failed one was tried between the other
        // two.
        String order = String.join("\n", sites.requests);
        assertTrue(order.indexOf("/media/insta2.mp4") < order.indexOf("/media/gone.mp4"));
        assertTrue(order.indexOf("/media/gone.mp4") < order.indexOf("/media/insta3.mp4"));
        // One of the three failed, yet the summary still reads 3/3.
        assertEquals("downloaded 3/3", notification(56).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void aMissingVideoEndsInDownloadFailed() throws Exception {
        serve("insta4.mp4", 1000);
        InstagramActivity screen = launch(InstagramActivity.class);
        enterLink(screen, "https://www.instagram.com/p/insta4/");
        // The dialog is left open here. Deleting the file then makes /media/insta4.mp4 answer 404
        // when runQueue reaches it.
        acceptNameDialog(screen);
        new File(sites.media, "insta4.mp4").delete();
        runQueue();
        assertEquals("Download Failed", notification(56).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("insta4.mp4", notification(56).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void instagramErrors() throws Exception {
        InstagramActivity screen = Host.launchWithAdThatFailsToShow(InstagramActivity.class);
        enterLink(screen, "https://example.com/p/x/");
        // A host other than Instagram is rejected at once, so the toast is read without waiting.
        assertEquals("Enter instagram link", ShadowToast.getTextOfLatestToast());

        enterLink(screen, "https://www.instagram.com/p/novideo/");
        // novideo.mp4 does not exist, so the page comes back without an og:video tag; until waits
        // because the toast only follows the server's answer.
        until(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));

        enterLink(screen, "https://instagram.unreachable.invalid/p/x/");
        // Names under .invalid never resolve, so this link fails at the connection, and the
        // loading overlay must be hidden afterwards.
        until(() -> "Please Check Url".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.ly_loading_screen).getVisibility());
    }
}
