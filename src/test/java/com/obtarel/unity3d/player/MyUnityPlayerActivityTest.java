/*
 * Checks that MyUnityPlayerActivity, once Robolectric has created, started and resumed it, has set
 * its window's display-cutout mode to LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER.
 */
package com.obtarel.unity3d.player;

import static org.junit.Assert.assertEquals;

import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyUnityPlayerActivityTest {
    @Test
    public void startingOnSdk35SetsCutoutModeTwo() {
        // setupActivity runs the lifecycle through resume, so a mode set at any of those steps is
        // seen.
        MyUnityPlayerActivity activity = Robolectric.setupActivity(MyUnityPlayerActivity.class);
        assertEquals(WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_NEVER,
                activity.getWindow().getAttributes().layoutInDisplayCutoutMode);
    }
}
