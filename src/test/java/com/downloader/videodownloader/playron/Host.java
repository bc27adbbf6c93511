package com.downloader.videodownloader.playron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.downloader.downloader.R;
import com.downloader.videodownloader.playron.UtilityClasses.Utilities;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import host.MediaStoreProvider;
import host.SitesServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// What a run does in the host's place: a fresh app process, the sites and the media provider, the user's
// storage grant, starting the service the app asked for, and waiting on the main looper.
class Host {

    /**
     * Replaced by each freshProcess, so it always refers to the current test's server.
     */
    static SitesServer sites;

    /**
     * Static fields keep their values from one test to the next in the same JVM, so every one the
     * app keeps state in is cleared here.
     */
    static void freshProcess() throws Exception {
        Utilities.downloadFilesList.clear();
        Utilities.USER_INTERACTION_COUNTER = 0;
        VideoDownloaderClass.DOWNLOADING_FILE = null;
        VideoDownloaderClass.downloadFileIndex = 0;
        ForegroundService.NOTIFICATION_BUILDER = null;
        // Retrofit knows Android by its VM's name and then calls back on the main thread; Robolectric's JVM has
        // another name, so the host names Android's while Retrofit picks its platform.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Forces Platform's static initialiser to run now, while the name reads "Dalvik"; a class
        // initialises only once, so restoring the name afterwards does not undo the choice.
        Class.forName("retrofit2.Platform", true, Host.class.getClassLoader());
        System.setProperty("java.vm.name", vm);
        // Files written by serve land in target/media, which the sites server serves.
        sites = SitesServer.start(new File("target/media").getAbsoluteFile());
        // Registers the media provider under the "media" authority, the one MediaStore uses.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    static <T extends Activity> T launch(Class<T> type) {
        // setup() takes the activity through create, start and resume; idling then runs whatever
        // those steps posted.
        T activity = Robolectric.buildActivity(type).setup().get();
        idle();
        return activity;
    }

    /** Launches the screen with an interstitial loaded that fails to show, as a used one does, and the taps at the limit. */
    static <T extends Activity> T launchWithAdThatFailsToShow(Class<T> type) {
        // show() reports a failure at once, so the screen's failure path runs in place of any ad.
        InterstitialAd.served = new InterstitialAd() {
            FullScreenContentCallback callback;

            @Override
            public void setFullScreenContentCallback(FullScreenContentCallback callback) {
                this.callback = callback;
            }

            @Override
            public void show(Activity activity) {
                callback.onAdFailedToShowFullScreenContent(new AdError(1, "The ad has already been shown."));
            }
        };
        try {
            return launch(type);
        } finally {
            // Clearing it in finally limits the ad to this one launch, even if the launch throws.
            InterstitialAd.served = null;
            Utilities.USER_INTERACTION_COUNTER = Utilities.USER_INTERACTION_COUNTER_LIMIT;
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void until(BooleanSupplier condition) throws InterruptedException {
        // Polls every 20 ms for up to 30 seconds, idling the main looper before each check. On
        // timeout, the failure lists every request the sites server has seen.
        for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            idle();
            if (condition.getAsBoolean()) return;
        }
        fail("timed out waiting; requests: " + sites.requests);
    }

    /** Writes a video of the given size with random bytes into the sites' media folder. */
    static byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeded from the name's hash, so the same name yields the same bytes in every run.
        new Random(name.hashCode()).nextBytes(bytes);
        Files.write(new File(sites.media, name).toPath(), bytes);
        return bytes;
    }

    /** Types the link into the screen's url box and taps its download button. */
    static void enterLink(Activity activity, String link) {
        ((EditText) activity.findViewById(R.id.url_edit_text)).setText(link);
        activity.findViewById(R.id.download_button).performClick();
    }

    /** Waits for the app's name dialog, taps download and grants storage as the user does. */
    static Dialog acceptNameDialog(Activity activity) throws InterruptedException {
        Dialog dialog = nameDialog();
        tapDownload(activity, dialog);
        return dialog;
    }

    static Dialog nameDialog() throws InterruptedException {
        // Only a dialog that is still showing counts, because the latest dialog may be one already
        // dismissed.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** A user who refused storage before taps the name dialog's download: the app asks again, is refused again and queues nothing. */
    static void tapDownloadAndRefuse(Activity activity, Dialog dialog) {
        // With a rationale due, the app opens the permission prompt again, and it is refused
        // below.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        dialog.findViewById(R.id.download_text_view).performClick();
        refusePermissionPrompt(activity);
        assertTrue(Utilities.downloadFilesList.isEmpty());
    }

    /** The user refuses the permission prompt that the app opened; Android hands the answer back to the app. */
    static void refusePermissionPrompt(Activity activity) {
        // The permission prompt arrives as a started activity; receiveResult hands the answer back
        // to the app. For two requested names, the answer is {DENIED, DENIED}.
        Intent prompt = shadowOf(activity).getNextStartedActivity();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, prompt.getAction());
        String[] names = prompt.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] refused = new int[names.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        shadowOf(activity).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, refused));
    }

    /** Taps the name dialog's download; grants storage when the app asks for it, as the user does. */
    static void tapDownload(Activity activity, Dialog dialog) {
        // Read before the tap, since the tap itself may make the app ask for storage.
        boolean granted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        dialog.findViewById(R.id.download_text_view).performClick();
        // A closed dialog without the permission means the app asked for storage. A dialog still
        // open, such as one with an empty name, gets no grant.
        if (!granted && !dialog.isShowing()) grantStorage(activity);
    }

    static void grantStorage(Activity activity) {
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(storage);
        // The result is delivered straight to the activity with the app's request code, as the
        // system would after the user allows.
        activity.onRequestPermissionsResult(Utilities.EXTERNAL_STORAGE_PERMISSION_CODE, storage,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
    }

    /** Starts the service that the app asked for, as Android does; answers the app's intent. */
    static Intent startRequestedService() {
        // Takes, and so consumes, the oldest start request that has not yet been taken; null means
        // the app asked for none.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (intent == null) fail("the app started no service");
        // Starts the service with flags 0 and start id 1.
        Robolectric.buildService(ForegroundService.class, intent).create().startCommand(0, 1);
        return intent;
    }

    /** Enters the link, accepts the name dialog and lets the queue run out; answers the name the app proposed. */
    static String download(Activity activity, String link) throws InterruptedException {
        enterLink(activity, link);
        // The proposed name is read before the queue runs.
        String name = ((EditText) acceptNameDialog(activity).findViewById(R.id.et_video_name)).getText().toString();
        runQueue();
        return name;
    }

    /** The host starts the service the app asked for; waits until the queue has run out. */
    static void runQueue() throws InterruptedException {
        startRequestedService();
        until(Utilities.downloadFilesList::isEmpty);
    }

    static File saved(String name) {
        // Queued downloads are saved under Movies/Video Downloader; DailyMotionTest reads its
        // files from Video Downloader at the storage root.
        return new File(Environment.getExternalStorageDirectory(), "Movies/Video Downloader/" + name);
    }

    static Notification notification(int id) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Null when no notification with that id has been posted.
        return shadowOf(manager).getNotification(id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows the row at that position; answers its view. */
    static View row(RecyclerView list, int position) throws InterruptedException {
        // Rows exist only after layout, so this waits until the position is bound.
        until(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
