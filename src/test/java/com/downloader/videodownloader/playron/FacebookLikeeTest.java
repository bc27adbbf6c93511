/*
 * Runs the Facebook and Likee screens from a typed link to a saved file. Each success test first
 * refuses storage once, then Host.download enters the link again, grants storage, runs the queue
 * and returns the name the app proposed; the saved file must match the served bytes. The last test
 * checks the toasts for pages without a video.
 */
package com.downloader.videodownloader.playron;

import static com.downloader.videodownloader.playron.Host.download;
import static com.downloader.videodownloader.playron.Host.enterLink;
import static com.downloader.videodownloader.playron.Host.launch;
import static com.downloader.videodownloader.playron.Host.notification;
import static com.downloader.videodownloader.playron.Host.saved;
import static com.downloader.videodownloader.playron.Host.serve;
import static com.downloader.videodownloader.playron.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FacebookLikeeTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    @Test
    public void facebookVideoPageDownloadsUnderItsTitle() throws Exception {
        byte[] video = serve("fb100.mp4", 40_000);
        FaceBookActivity screen = launch(FaceBookActivity.class);
        enterLink(screen, "https://www.facebook.com/someone/videos/fb100/");
        // A refused first attempt must queue nothing.
        Host.tapDownloadAndRefuse(screen, Host.nameDialog());
        // The proposed name combines the page's user and video id.
        assertEquals("Video by someone fb100.mp4", download(screen, "https://www.facebook.com/someone/videos/fb100/"));
        assertArrayEquals(video, Files.readAllBytes(saved("Video by someone fb100.mp4").toPath()));
        assertEquals("Download Completed", notification(56).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void likeeVideoPageDownloadsTheUnwatermarkedVideoUnderADatedName() throws Exception {
        byte[] video = serve("lk200.mp4", 30_000);
        LikeeActivity refused = launch(LikeeActivity.class);
        enterLink(refused, "https://likee.video/@dancer/video/lk200");
        Host.tapDownloadAndRefuse(refused, Host.nameDialog());
        // A new Likee screen is launched for the granted attempt.
        String name = download(launch(LikeeActivity.class), "https://likee.video/@dancer/video/lk200");
        // The name is a date and time followed by "_Video.mp4"; the name itself is the failure
        // message.
        assertTrue(name, name.matches("\\d{4}_\\d{2}_\\d{2} \\d{2}:\\d{2}_Video\\.mp4"));
        assertArrayEquals(video, Files.readAllBytes(saved(name).toPath()));
        assertEquals("Download Completed", notification(56).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void pagesWithoutAVideoAreRefused() throws Exception {
        FaceBookActivity facebook = Host.launchWithAdThatFailsToShow(FaceBookActivity.class);
        // No file named "nothing" is served, so each site answers with its own toast.
        enterLink(facebook, "https://www.facebook.com/someone/videos/nothing/");
        until(() -> "Wrong URL".equals(ShadowToast.getTextOfLatestToast()));

        LikeeActivity likee = Host.launchWithAdThatFailsToShow(LikeeActivity.class);
        enterLink(likee, "https://likee.video/@dancer/video/nothing");
        until(() -> "Opps something went wrong".equals(ShadowToast.getTextOfLatestToast()));
    }
}
