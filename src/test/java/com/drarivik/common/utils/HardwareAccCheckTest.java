/*
 * Checks that HardwareAccCheck turns off a view's software layer and sets the hardware-accelerated
 * flag on an activity's window.
 */
package com.drarivik.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HardwareAccCheckTest {

    @Test
    public void setsLayerTypeAndWindowFlag() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        // Starting from a software layer makes the switch to LAYER_TYPE_NONE observable.
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        HardwareAccCheck.enableHardwareAcce(view);
        assertEquals(View.LAYER_TYPE_NONE, view.getLayerType());

        HardwareAccCheck.enableWindowHardwareAcce(activity);
        assertTrue((activity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
    }
}
