/*
 * Runs SnackVideoActivity and TwitterActivity against the local sites server. Each test checks the
 * saved bytes, the API endpoint that was called, and the toast and loading-overlay state on each
 * failure. Saved names end in _snack.mp4 or _twit.mp4 after a prefix the test cannot fix in
 * advance. The local download helper therefore matches a pattern and returns the name, and
 * savedAfter works out where a second download with a colliding name is stored. SnackVideo answers
 * come from the server's share endpoint, which returns a photo only when sig is the MD5 of the
 * other parameters; Twitter answers come from a form post whose id picks <id>.mp4. Stopping the
 * server stands for a dead network in the last case of each error test.
 */
package com.downloader.videodownloader.playron;

import static com.downloader.videodownloader.playron.Host.enterLink;
import static com.downloader.videodownloader.playron.Host.launch;
import static com.downloader.videodownloader.playron.Host.saved;
import static com.downloader.videodownloader.playron.Host.serve;
import static com.downloader.videodownloader.playron.Host.sites;
import static com.downloader.videodownloader.playron.Host.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.downloader.downloader.R;

import com.google.gson.JsonObject;

import host.SitesServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SnackVideoTwitterTest {

    @Before
    public void setUp() throws Exception {
        Host.freshProcess();
    }

    private static String download(Activity screen, String link, String namePattern) throws Exception {
        String name = Host.download(screen, link);
        // Passing the name as the assertion message shows the actual name whenever it misses the
        // pattern.
        assertTrue(name, name.matches(namePattern));
        return name;
    }

    /** The file of a second download: a name the first one took within the same minute gets " (1)". */
    private static File savedAfter(String first, String second) {
        // Example: if both downloads report 20_snack.mp4, the second file is read from 20_snack
        // (1).mp4; differing names are used as they are.
        return saved(second.equals(first) ? first.replace(".mp4", " (1).mp4") : second);
    }

    @Test
    public void snackVideoPageAndShortLinkBothDownloadThroughTheSignedShareApi() throws Exception {
        byte[] video = serve("sv300.mp4", 20_000);
        byte[] other = serve("sv301.mp4", 7_000);
        SnackVideoActivity refused = launch(SnackVideoActivity.class);
        enterLink(refused, "https://sck.io/p/sv300");
        // A separate screen is refused first, so the real download below starts on a fresh
        // activity.
        Host.tapDownloadAndRefuse(refused, Host.nameDialog());
        SnackVideoActivity screen = launch(SnackVideoActivity.class);
        String name = download(screen, "https://www.snackvideo.com/@cook/video/sv300", ".+_snack\\.mp4");
        assertEquals(View.GONE, screen.findViewById(R.id.ly_loading_screen).getVisibility());
        assertArrayEquals(video, Files.readAllBytes(saved(name).toPath()));
        // The share endpoint hands out the media URL only to a correctly signed request whose
        // shortKey has a file, and the request log confirms that endpoint was used.
        assertTrue(sites.requests.contains("g-api.snackvideo.com /rest/bulldog/share/get"));

        // This time the short link form sck.io/p/<key> is used. The first file must stay unchanged
        // next to the second.
        String next = download(launch(SnackVideoActivity.class), "https://sck.io/p/sv301", ".+_snack\\.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved(name).toPath()));
        assertArrayEquals(other, Files.readAllBytes(savedAfter(name, next).toPath()));
    }

    @Test
    public void snackVideoErrorsAndTheSignatureRule() throws Exception {
        SnackVideoActivity screen = Host.launchWithAdThatFailsToShow(SnackVideoActivity.class);
        enterLink(screen, "https://example.com/@cook/video/sv1");
        assertEquals("URL NOT FOUND", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.ly_loading_screen).getVisibility());
        enterLink(screen, "https://sck.io/p/unknown");
        // The overlay already shows right after a well-formed link is entered, before any answer
        // arrives.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ly_loading_screen).getVisibility());
        // unknown.mp4 is absent, so even a correctly signed request gets result 2001 and no photo.
        until(() -> "Video Not Found !!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.ly_loading_screen).getVisibility());

        serve("sv301.mp4", 100);
        JsonObject refused = SnackVideoActivity.restClientClass.getInstance(screen).getService()
                .callSnackVideo("https://g-api.snackvideo.com/rest/bulldog/share/get?lon=0", "sv301", "android", "0123", "key")
                .blockingFirst();
        // sv301.mp4 exists, so an answer without photo means the server found the signature wrong
        // (result 109) or no shortKey among these hand-picked arguments.
        assertFalse(refused.toString(), refused.has("photo"));

        // After stop, every request fails to connect until the server is started again.
        SitesServer.stop();
        enterLink(screen, "https://sck.io/p/sv301");
        until(() -> "Opps something went wrong".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, screen.findViewById(R.id.ly_loading_screen).getVisibility());
    }

    @Test
    public void twitterStatusLinksDownloadThroughTheDownloaderApi() throws Exception {
        byte[] video = serve("1400500.mp4", 25_000);
        byte[] other = serve("1400501.mp4", 9_000);
        TwitterActivity refused = launch(TwitterActivity.class);
        enterLink(refused, "https://twitter.com/bird/status/1400500");
        Host.tapDownloadAndRefuse(refused, Host.nameDialog());
        String name = download(launch(TwitterActivity.class), "https://twitter.com/bird/status/1400500", ".+_twit\\.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved(name).toPath()));
        // The endpoint reads id from the posted form and returns a media URL only if <id>.mp4
        // exists.
        assertTrue(sites.requests.contains("twittervideodownloaderpro.com /twittervideodownloadv2/index.php"));

        // For this to pass, the id must reach the server without the ?s=20 tail, because the
        // server looks up exactly <id>.mp4.
        String next = download(launch(TwitterActivity.class), "https://twitter.com/bird/status/1400501?s=20", ".+_twit\\.mp4");
        assertArrayEquals(video, Files.readAllBytes(saved(name).toPath()));
        assertArrayEquals(other, Files.readAllBytes(savedAfter(name, next).toPath()));
    }

    @Test
    public void twitterErrors() throws Exception {
        TwitterActivity screen = Host.launchWithAdThatFailsToShow(TwitterActivity.class);
        View loading = screen.findViewById(R.id.ly_loading_screen);
        enterLink(screen, "https://twitter.com/i/broadcasts/1ZkKz");
        // A broadcast link still shows the overlay first, and the overlay is hidden once the
        // refusal toast appears.
        assertEquals(View.VISIBLE, loading.getVisibility());
        until(() -> "Broadcast cant not be downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, loading.getVisibility());
        // 999.mp4 is absent, so the endpoint answers with status error, and the screen shows
        // Invalid URL.
        enterLink(screen, "https://twitter.com/bird/status/999");
        until(() -> "Invalid URL".equals(ShadowToast.getTextOfLatestToast()));

        SitesServer.stop();
        // Clearing the recorded toasts keeps the earlier Invalid URL from ending the wait below,
        // so only the failed connection can satisfy it.
        ShadowToast.reset();
        enterLink(screen, "https://twitter.com/bird/status/1400500");
        until(() -> "Invalid URL".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, loading.getVisibility());
    }
}
