/*
 * Checks navigation from Home and MainActivity, the exit confirmation, the storage permission gate
 * in front of saved videos, and tapping with no ad loaded. opened taps a view and returns the
 * class of the next activity Robolectric recorded; getNextStartedActivity consumes that record, so
 * consecutive calls see consecutive starts. This class does not call Host.freshProcess, so it
 * resets the static interaction counter itself.
 */
package com.downloader.videodownloader.playron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.downloader.videodownloader.playron.Host.launch;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeAndMenuTest {

    @Before
    public void resetCounter() {
        // The counter is static, so leftovers from another test could change what a tap does here.
        Utilities.USER_INTERACTION_COUNTER = 0;
    }

    private static String opened(Activity activity, int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void homeTilesOpenTheirScreens() {
        // The failing-ad launch sets the counter to its limit afterwards.
        Home home = Host.launchWithAdThatFailsToShow(Home.class);
        assertEquals(InstagramActivity.class.getName(), opened(home, R.id.image_view_instagram));
        assertEquals(FaceBookActivity.class.getName(), opened(home, R.id.image_view_facebook));
        assertEquals(MainActivity.class.getName(), opened(home, R.id.more_options));
    }

    @Test
    public void homeBackAsksBeforeLeaving() {
        Home home = launch(Home.class);
        // Back opens a dialog instead of finishing: the negative button only closes it, the
        // positive one finishes Home.
        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(home.isFinishing());
    }

    @Test
    public void mainMenuTilesOpenTheirScreens() {
        MainActivity menu = launch(MainActivity.class);
        assertEquals(DailyMotionActivity.class.getName(), opened(menu, R.id.image_view_dailymotion));
        assertEquals(LikeeActivity.class.getName(), opened(menu, R.id.image_view_likee));
        assertEquals(SnackVideoActivity.class.getName(), opened(menu, R.id.image_view_snack_video));
        assertEquals(TwitterActivity.class.getName(), opened(menu, R.id.image_view_twitter));
        assertEquals(DownloadinActivity.class.getName(), opened(menu, R.id.image_view_downlading));
        menu.onBackPressed();
        // Back on the menu starts Home rather than just finishing.
        assertEquals(Home.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedDataAsksForStorageThenOpensDownloadedVideos() {
        MainActivity menu = launch(MainActivity.class);
        menu.findViewById(R.id.image_view_saved_data).performClick();
        // The first tap asks for READ_EXTERNAL_STORAGE; once refused, nothing opens.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(menu).getLastRequestedPermission().requestedPermissions[0]);
        Host.refusePermissionPrompt(menu);
        assertNull(shadowOf(menu).getNextStartedActivity());
        // With the rationale flag set, a second tap starts the permission prompt again.
        shadowOf(menu.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        menu.findViewById(R.id.image_view_saved_data).performClick();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(menu).getNextStartedActivity().getAction());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A granted answer delivered with the app's request code opens DownloadedVideosActivity.
        menu.onRequestPermissionsResult(Utilities.EXTERNAL_STORAGE_PERMISSION_CODE,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(DownloadedVideosActivity.class.getName(), shadowOf(menu).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withNoAdFillEveryTapGoesOnAndThePlaceholderHides() {
        Home home = launch(Home.class);
        // With no ad loaded, the ad placeholder is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.rl_add_placeHolder).getVisibility());
        // Tapping three times past the limit shows every tap still navigates, while the counter
        // keeps climbing past the limit.
        for (int i = 0; i < Utilities.USER_INTERACTION_COUNTER_LIMIT + 3; i++) {
            assertEquals(InstagramActivity.class.getName(), opened(home, R.id.image_view_instagram));
        }
        assertTrue(Utilities.USER_INTERACTION_COUNTER > Utilities.USER_INTERACTION_COUNTER_LIMIT);
    }
}
