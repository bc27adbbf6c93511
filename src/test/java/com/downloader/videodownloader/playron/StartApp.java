/*
 * Finds the manifest's launcher activity for this package and runs it through normal start-up
 * under Robolectric. It then prints the title and the resource ids of the visible views that take
 * taps, walking the window's view tree depth first.
 */
package com.downloader.videodownloader.playron;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start: plays the host's part only. It resolves the manifest's launcher intent, starts that activity
// and prints which activity shows and the ids of its tappable views. Run: mvn -B test -Dtest=StartApp
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        android.content.Context app = RuntimeEnvironment.getApplication();
        // setPackage limits the lookup to this app's own activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(launcher, 0);
        assertNotNull("no launcher activity in the manifest", info);
        // Naming the class makes the intent explicit, so the activity receives the same intent the
        // launcher would send.
        launcher.setClassName(app, info.activityInfo.name);
        // setup() takes the activity through create, start, resume and visible, as a real launch
        // would.
        Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launcher)
                .setup().get();
        // Idling the main looper runs work the activity posted during start-up before the views
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Showing: " + activity.getClass().getName() + " (" + activity.getTitle() + ")");
        printTappable(activity.getWindow().getDecorView());
    }

    private static void printTappable(View view) {
        // An INVISIBLE or GONE view prunes its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Views without an id are skipped, since getResourceEntryName needs a real resource id.
        if ((view.hasOnClickListeners() || view.isClickable()) && view.getId() != View.NO_ID) {
            System.out.println("  tappable: " + view.getResources().getResourceEntryName(view.getId())
                    + (view.getContentDescription() != null ? " \"" + view.getContentDescription() + "\"" : ""));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTappable(((ViewGroup) view).getChildAt(i));
        }
    }
}
