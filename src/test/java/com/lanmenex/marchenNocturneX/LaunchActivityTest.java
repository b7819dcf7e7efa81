/*
 * Launches LaunchActivity with a MAIN/LAUNCHER intent under Robolectric and checks its first
 * screen. The loading text and progress bar must be visible, the bar's maximum must be 100, and
 * the package manager must resolve that launcher intent to exactly one activity.
 */
package com.lanmenex.marchenNocturneX;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    @Test
    public void launcherShowsLoadingTextAndProgressBar() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.lanmenex.marchenNocturneX", LaunchActivity.class.getName());
        // setup() drives create, start and resume, so the layout is inflated before the views are
        // looked up below.
        ActivityController<LaunchActivity> controller = Robolectric.buildActivity(LaunchActivity.class, launcher).setup();
        LaunchActivity activity = controller.get();

        TextView text = (TextView) activity.findViewById(R.id.loadingTextView);
        ProgressBar bar = (ProgressBar) activity.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, text.getVisibility());
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(100, bar.getMax());
        // A count of exactly 1 shows the launcher intent resolves to a single activity in this
        // package.
        assertTrue(activity.getPackageManager().queryIntentActivities(launcher, 0).size() == 1);
    }
}
